/*
 * Task report document holding a task, a completion flag and its own retail.
 */
package com.brilario.mt.dom;

import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.Task;

public class MTTaskReport extends MTDocument {
      private Task task;
      private com.brilario.mt.entity.Retail retail;
      private boolean completed;

      public Task getTask() {
            return task;
      }

      public void setTask(Task task) {
            this.task = task;
      }

      /**
       * Both overrides use this class's own field. Any call to getRetail, including one from
       * inherited code, sees only what setRetail stored here.
       */
      @Override
      public Retail getRetail() {
            return retail;
      }

      @Override
      public void setRetail(Retail retail) {
            this.retail = retail;
      }

      public boolean isCompleted() {
            return completed;
      }

      public void setCompleted(boolean completed) {
            this.completed = completed;
      }
}
