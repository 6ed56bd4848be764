/*
 * Carries a task report inside a Document: task details copied from a Task entity, a completion
 * flag and an optional Point. Apart from the point, its fields have no XStream annotations, so
 * each is written as a child element named after its field, and null values are skipped.
 */
package com.brilario.mt.dom.bind;

import com.brilario.mt.entity.Task;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias(value = "TaskReport")
public class BindTaskReport {

    @XStreamAlias(value = "Point")
    private BasePoint point;

    /**
     * Primitive, so it is always written and defaults to false; the Task constructor does not set
     * it.
     */
    private boolean completed;
    private String taskId;
    private String title;
    private String description;
    /**
     * Dates go through XStream's default date converter, so their text form is set there, not in
     * this class.
     */
    private Date dtEnd;
    private Boolean forAllAgents;
    private Boolean forAllRetails;
    private Date dtCreated;
    private Boolean highPriority;
    private String creatorName;

    /**
     * No-argument constructor for building a report field by field.
     */
    public BindTaskReport() {
    }

    /**
     * Copies the task's fields one by one and leaves point and completed at null and false for
     * callers to set afterwards. A null task throws NullPointerException at the first getter call.
     */
    public BindTaskReport(Task task) {
        taskId = task.getTaskId();
        title = task.getTitle();
        description = task.getDescription();
        dtEnd = task.getDtEnd();
        forAllAgents = task.getForAllAgents();
        forAllRetails = task.getForAllRetails();
        dtCreated = task.getDtCreated();
        highPriority = task.getHighPriority();
        creatorName = task.getCreatorName();
    }


    public BasePoint getPoint() {
        return point;
    }

    public void setPoint(BasePoint point) {
        this.point = point;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDtEnd() {
        return dtEnd;
    }

    public void setDtEnd(Date dtEnd) {
        this.dtEnd = dtEnd;
    }

    public Boolean getForAllAgents() {
        return forAllAgents;
    }

    public void setForAllAgents(Boolean forAllAgents) {
        this.forAllAgents = forAllAgents;
    }

    public Boolean getForAllRetails() {
        return forAllRetails;
    }

    public void setForAllRetails(Boolean forAllRetails) {
        this.forAllRetails = forAllRetails;
    }

    public Date getDtCreated() {
        return dtCreated;
    }

    public void setDtCreated(Date dtCreated) {
        this.dtCreated = dtCreated;
    }

    public Boolean getHighPriority() {
        return highPriority;
    }

    public void setHighPriority(Boolean highPriority) {
        this.highPriority = highPriority;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
