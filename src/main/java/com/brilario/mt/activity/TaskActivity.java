/*
 * Shows, creates, edits or completes one task attached to a retail point, with the behaviour
 * chosen by the integer "mode" extra that the static launchers put into the intent. onCreate
 * either builds a new in-memory user-managed RetailTask or loads an existing one asynchronously
 * through TaskController, then binds a layout in initScreen and fills the views on the UI thread.
 * Action-bar buttons (API 11+) or the equivalent menu items all lead to onReadyButtonClick, which
 * saves user-managed tasks itself and hands other tasks to TaskAttachmentActivity. Results go back
 * to the caller as RC_READY, RC_SKIP or RC_DELETE. ImagesAdapter lists the attachment ids of the
 * task's report document and renders them straight into imgList.
 */
package com.brilario.mt.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.activity.service.Gallery;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.android.util.GUIDGenerator;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.InvalidObjectRefException;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.TaskController;
import com.brilario.mt.controller.TaskReportController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Активити экранов Задание
 */
@ContentView(optionsMenu = R.menu.task_options)
public class TaskActivity extends BaseFragmentActivity {

    /**
     * Launch modes passed in the "mode" extra; VIEW_MODE is 0, so onCreate must tell a missing
     * extra apart from view mode.
     */
    public static final int NEW_MODE = 1;
    public static final int EDIT_MODE = 2;
    public static final int VIEW_MODE = 0;
    public static final int NOTIFY_MODE = 3;

    /**
     * Result codes passed to setResult for the caller; RC_SKIP also answers a child edit screen
     * that reported RC_DELETE.
     */
    public static final int RC_READY = 1;
    public static final int RC_SKIP = 2;
    public static final int RC_DELETE = 3;

    int mode; // 0 - просмотр, 1 - создание, 2 - редактирование, 3 - уведомление

    /**
     * taskId stays null in NEW_MODE; retailId is read from the extras in every mode.
     */
    String taskId, retailId;

    /**
     * title and description are typed as View because the layout decides their class: EditText in
     * task_edit, TextView in the view layouts, so every cast must match the current mode.
     */
    @BindView(R.id.title)
    View title;
    @BindView(R.id.description)
    View description;
    @BindView(R.id.created)
    TextView created;
    @BindView(R.id.task_creator)
    TextView taskCreator;
    @BindView(R.id.dtEnd)
    TextView dtEnd;
    @BindView(R.id.priority)
    TextView priority;
    /**
     * Filled directly by ImagesAdapter.reload, which adds one row per attachment id instead of
     * using an AdapterView.
     */
    @BindView(R.id.imgArea)
    LinearLayout imgList;
    @BindView(R.id.reportArea)
    LinearLayout reportArea;

    /**
     * Set only by initScreen when the API is 11 or higher and an action bar exists; they stay null
     * otherwise, which is why every use is null-checked.
     */
    View saveMenuItem = null;
    View cancelMenuItem = null;

    /**
     * True only when notify was called with a nonzero request code; it gates the remind_later menu
     * item.
     */
    boolean canSkip = false;
    /**
     * Created only for tasks that are not user managed; onResume treats a non-null adapter as "a
     * loaded task with attachments is shown".
     */
    ImagesAdapter adapter;

    /**
     * Kept so the asynchronous load can re-run onPrepareOptionsMenu once current is known.
     */
    Menu optMenu;

    /**
     * Null until the asynchronous load finishes in non-new modes; onPrepareOptionsMenu leaves
     * items untouched while it is null.
     */
    RetailTask current;

    public static void newTask(Activity context, String retailId) {
        Intent i = new Intent(context, TaskActivity.class);
        i.putExtra("mode", NEW_MODE);
        i.putExtra("retailId", retailId);
        context.startActivity(i);
    }

    public static void editTask(Activity context, String taskId, String retailId) {
        Intent i = new Intent(context, TaskActivity.class);
        i.putExtra("mode", EDIT_MODE);
        i.putExtra("taskId", taskId);
        i.putExtra("retailId", retailId);
        context.startActivity(i);
    }

    public static void viewTask(Activity context, String taskId, String retailId) {
        Intent i = new Intent(context, TaskActivity.class);
        i.putExtra("mode", VIEW_MODE);
        i.putExtra("taskId", taskId);
        i.putExtra("retailId", retailId);
        context.startActivity(i);
    }

    /**
     * canSkip comes from the request code: 0 gives false and hides remind_later, any other value
     * gives true. startActivityForResult lets the caller receive the RC_* codes.
     */
    public static void notify(Activity context, String taskId, String retailId, int requestCode) {
        Intent i = new Intent(context, TaskActivity.class);
        i.putExtra("mode", NOTIFY_MODE);
        i.putExtra("taskId", taskId);
        i.putExtra("retailId", retailId);
        i.putExtra("canSkip", requestCode != 0);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle parameters = getIntent().getExtras();
        // Dereferencing the extras throws a NullPointerException at once if the activity was
        // started without any.
        parameters.getClass();
        // Checked through get because getInt would return 0 for a missing key, which would
        // silently mean VIEW_MODE.
        if (parameters.get("mode") == null)
            throw new IllegalArgumentException("mode");
        mode = parameters.getInt("mode");
        canSkip = parameters.getBoolean("canSkip");
        retailId = parameters.getString("retailId");

        if (mode != NEW_MODE) {
            taskId = parameters.getString("taskId");
            // The task is read asynchronously, and the callbacks move all view work onto the UI
            // thread with runOnUiThread.
            TaskController.getInst().readRetailTask(taskId, retailId, new SimpleProgressListener<RetailTask>() {
                @Override
                public void onException(RetailTask task, Throwable e) {
                    if (e instanceof InvalidObjectRefException) {
                        // задание ссылается на несуществующий объект: сообщаем и закрываем экран
                        TaskActivity.this.showAlert(TaskActivity.this.getString(R.string.task_have_broken_ref_exception),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TaskActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                TaskActivity.this.finish();
                                            }
                                        });
                                    }
                                });
                        // This branch does not delegate to super, so it switches off the delay
                        // dialog and progress indicator itself.
                        TaskActivity.this.showDelayDlg(false);
                        showProgressIndeterminate(false);
                    } else {
                        super.onException(task, e);
                    }
                }

                @Override
                public void onEnd(final RetailTask obj) {
                    super.onEnd(obj);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showProgressIndeterminate(false);
                            // current must be assigned before initScreen, because in view and
                            // notify modes the layout choice reads current.getUserManaged().
                            current = obj;
                            initScreen();
                            // Only EDIT_MODE binds task_edit, whose title and description are
                            // editable fields.
                            if (mode == EDIT_MODE) {
                                ((EditText) title).setText(obj.getTask().getTitle());
                                ((EditText) description).setText(obj.getTask().getDescription());
                            } else {
                                ((TextView) title).setText(obj.getTask().getTitle());
                                ((TextView) description).setText(obj.getTask().getDescription());
                            }

                            // A null userManaged flag counts as false, so the task is treated as
                            // one with a report document.
                            boolean userManaged = obj.getUserManaged() == null ? false : obj.getUserManaged();
                            Document report = null;
                            if (!userManaged)
                                report = TaskReportController.getInst().findTaskDocument(obj.getRetail().getRetailId(), obj.getTask().getTaskId());

                            // The report counts only while its document status is FOR_SEND or
                            // ACQUIRE_LOCATION; a document in another status leaves hasReport
                            // false but report non-null, which still shows the report block below.
                            boolean hasReport = ((report != null) && (report.getStatus() == MTDocument.STATUS.FOR_SEND.ordinal() || report.getStatus() == MTDocument.STATUS.ACQUIRE_LOCATION.ordinal()));
                            // Cancel is hidden once a report exists or the task is the user's own;
                            // save is hidden as well only for a completed task opened in
                            // VIEW_MODE.
                            if (cancelMenuItem != null && saveMenuItem != null && (hasReport || userManaged)) {
                                if ((obj.getCompleted() != null) && obj.getCompleted() && mode == VIEW_MODE)
                                    saveMenuItem.setVisibility(View.INVISIBLE);
                                cancelMenuItem.setVisibility(View.INVISIBLE);
                            }

                            // Dates, creator, priority and images are filled only for tasks that
                            // are not user managed, the ones bound to task_view2 or task_edit.
                            if (!userManaged) {
                                adapter = new ImagesAdapter(getLayoutInflater());
                                // Dates are shown as two-digit day, two-digit month and four-digit
                                // year separated by dots; null dates leave the field as laid out.
                                SimpleDateFormat dateFmt = new SimpleDateFormat("dd.MM.yyyy");
                                if (obj.getTask().getDtCreated() != null)
                                    created.setText(dateFmt.format(obj.getTask().getDtCreated()));

                                if (obj.getTask().getDtEnd() != null)
                                    dtEnd.setText(dateFmt.format(obj.getTask().getDtEnd()));

                                if (obj.getTask().getCreatorName() != null)
                                    taskCreator.setText(obj.getTask().getCreatorName());
                                // A null highPriority flag is shown as normal priority.
                                priority.setText(((obj.getTask().getHighPriority() != null) && obj.getTask().getHighPriority()) ? getString(R.string.high_priority) : getString(R.string.normal_priority));

                                adapter.reload();
                            }

                            // The RetailTask is queried again from persistence by retailId and
                            // taskId instead of reusing obj; a null result skips the report block.
                            RetailTask retailTask = MT.pm()
                                    .query(RetailTask.class)
                                    .whereEqual("retailId", retailId)
                                    .whereEqual("taskId", taskId)
                                    .getSingleResult();
                            if (retailTask != null && reportArea != null) {
                                reportArea.removeAllViews();
                                // The report block appears when the task is completed or any
                                // report document exists, whatever its status.
                                if (((retailTask.getCompleted() != null) && retailTask.getCompleted()) || report != null) {
                                    // если задание выполнено или есть отчет
                                    LinearLayout li = (LinearLayout) getLayoutInflater().inflate(R.layout.task_list_item, null);
                                    // With a sending report, the icon shows success or rejection,
                                    // and the name is the report date plus a space, followed by
                                    // the status text, or the status text alone when the date is
                                    // null. Without one, only the date prefix is shown.
                                    if (hasReport) {
                                        boolean result = (retailTask.getSuccessfully() != null) && retailTask.getSuccessfully();
                                        ((ImageView) li.findViewById(R.id.icon)).setImageResource(result ? R.drawable.st_complete : R.drawable.reject);
                                        ((TextView) li.findViewById(R.id.name)).setText(((retailTask.getReportDate() == null) ? "" : (new SimpleDateFormat("dd.MM.yyyy").format(retailTask.getReportDate()) + " ")) + (result ? getString(R.string.status_completed) : getString(R.string.status_rejected)));
                                    } else {
                                        ((TextView) li.findViewById(R.id.name)).setText((retailTask.getReportDate() == null) ? "" : (new SimpleDateFormat("dd.MM.yyyy").format(retailTask.getReportDate()) + " "));
                                    }
                                    ((TextView) li.findViewById(R.id.details)).setText(retailTask.getReportText());
                                    reportArea.addView(li);

                                }
                            }
                            // The menu may have been built before the data arrived, so its item
                            // visibility is recalculated now that current is set.
                            if (optMenu != null)
                                onPrepareOptionsMenu(optMenu);
                        }
                    });
                }
            });
        } else {
            // A new task is built only in memory; nothing is persisted until onReadyButtonClick
            // saves it.
            retailId = parameters.getString("retailId");
            current = new RetailTask();
            current.setRetail(MT.pm().find(Retail.class, retailId));
            current.setTask(new Task());
            // The user-managed flag is set on both the RetailTask and its Task; NEW_MODE always
            // binds task_edit.
            current.setUserManaged(true);
            current.getTask().setDtCreated(new Date());
            current.getTask().setUserManaged(true);

            initScreen();
            // A new task has nothing to cancel, so only the save button stays visible.
            if (cancelMenuItem != null)
                cancelMenuItem.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null adapter means an existing, non-user task is on screen. current is refreshed
        // from persistence so report text changed by another screen appears, and then the images
        // are reloaded. On the first resume the load is still pending, so adapter is null and
        // nothing happens.
        if (adapter != null) {
            RetailTask retailTask = MT.pm().refresh(current);
            // The details view exists only if the report item was inflated into reportArea.
            TextView reportText = (TextView) reportArea.findViewById(R.id.details);
            if (reportText != null)
                reportText.setText(retailTask.getReportText());
            adapter.reload();
        }
    }

    /**
     * Привязка разметки и настройка ActionBar (новое меню)
     */
    private void initScreen() {
        // View and notify modes bind task_view for user-managed tasks and task_view2 otherwise;
        // new and edit modes bind task_edit. In view and notify modes current must already be set.
        viewBinder.bindContentView(mode == VIEW_MODE || mode == NOTIFY_MODE ? current.getUserManaged() != null && current.getUserManaged() ? R.layout.task_view : R.layout.task_view2 : R.layout.task_edit);
        // From API 11 on, the save and cancel buttons live in a custom action-bar view; older
        // versions use the ready and cancel menu items set up in onPrepareOptionsMenu.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View titleView = inflater.inflate(R.layout.task_edit_actionbar, null);
                ((TextView) titleView.findViewById(R.id.buttonTitle)).setText(mode == NEW_MODE || mode == EDIT_MODE ? R.string.save_button : R.string.ready);
                saveMenuItem = titleView.findViewById(R.id.save_menu_item);
                saveMenuItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Save and Ready pass true, and cancel passes false; the flag becomes the
                        // task's success value when it is completed.
                        onReadyButtonClick(true);
                    }
                });

                cancelMenuItem = titleView.findViewById(R.id.cancel_menu_item);
                cancelMenuItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onReadyButtonClick(false);
                    }
                });
                // The mask covers custom, title and home, and only custom is set, so the bar shows
                // the inflated view alone.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
                actionBar.setCustomView(titleView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Until current is loaded, items keep the visibility given in the menu resource.
        if (current != null) {
            boolean userTask = (current.getUserManaged() != null) && current.getUserManaged();
            Document document = null;
            if (!userTask)
                document = TaskReportController.getInst().findTaskDocument(current.getRetail().getRetailId(), current.getTask().getTaskId());
            boolean hasReport = ((document != null) && (document.getStatus() == MTDocument.STATUS.FOR_SEND.ordinal() || document.getStatus() == MTDocument.STATUS.ACQUIRE_LOCATION.ordinal()));
            // Below API 11 the ready and cancel items stand in for the action-bar buttons; cancel
            // appears only for a non-user task without a sending report.
            if ((android.os.Build.VERSION.SDK_INT < 11)) {
                menu.findItem(R.id.ready).setVisible(true);
                menu.findItem(R.id.ready).setTitle((mode == NEW_MODE || mode == EDIT_MODE) ? R.string.save_button : R.string.ready);
                menu.findItem(R.id.cancel).setVisible(!userTask && !hasReport);
            } else {
                menu.findItem(R.id.cancel).setVisible(false);
                menu.findItem(R.id.ready).setVisible(false);
            }
            // Repeat is offered for a completed user task or for any task with a sending report.
            menu.findItem(R.id.repeat_task).setVisible((userTask && (current.getCompleted() != null) && current.getCompleted()) || hasReport);
            // Only the user's own tasks can be deleted.
            menu.findItem(R.id.delete_task).setVisible(userTask);
            // Remind later needs a user task that is not completed and a launch through notify
            // with a nonzero request code.
            menu.findItem(R.id.remind_later).setVisible(userTask && !((current.getCompleted() != null) && current.getCompleted()) && canSkip);
            // Edit is offered only for an uncompleted user task opened in view or notify mode; it
            // starts a child screen in EDIT_MODE.
            menu.findItem(R.id.edit).setVisible(userTask && !((current.getCompleted() != null) && current.getCompleted()) && (mode == NOTIFY_MODE || mode == VIEW_MODE));
        }
        return true;
    }

    @OnOptionsItemSelected(R.id.delete_task)
    public void deleteTask(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RetailTask task = current;
        // Deletion runs asynchronously; the screen closes with RC_DELETE only after it ends.
        TaskController.getInst().deleteTask(task, new SimpleProgressListener<Void>() {
            @Override
            public void onEnd(Void obj) {
                super.onEnd(obj);
                runOnUiThread(new Runnable() {
                    public void run() {
                        setResult(RC_DELETE);
                        finish();
                    }
                });
            }
        });
    }

    @OnOptionsItemSelected(R.id.repeat_task)
    public void repeatTask(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        RetailTask retailTask = current;
        // After the repeat completes, the screen reports RC_DELETE, the same code used for
        // deletion.
        TaskController.getInst().repeatTask(retailTask, new SimpleProgressListener<Void>() {
            @Override
            public void onEnd(Void obj) {
                super.onEnd(obj);
                runOnUiThread(new Runnable() {
                    public void run() {
                        setResult(RC_DELETE);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Menu counterparts of the action-bar buttons, used below API 11.
     */
    @OnOptionsItemSelected(R.id.ready)
    public void ready(MenuItem item) {
        onReadyButtonClick(true);
    }

    @OnOptionsItemSelected(R.id.cancel)
    public void cancel(MenuItem item) {
        onReadyButtonClick(false);
    }

    @OnOptionsItemSelected(R.id.edit)
    public void editFromViewOrNotify(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Reopens this activity in EDIT_MODE for the same task under request code 1000, which
        // onActivityResult handles.
        Intent i = new Intent(this, TaskActivity.class);
        i.putExtra("mode", EDIT_MODE);
        i.putExtra("taskId", taskId);
        i.putExtra("retailId", retailId);
        startActivityForResult(i, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the edit child, RC_READY reloads the task and refreshes title and description as
        // TextViews, since this screen is in a view layout. RC_DELETE closes this screen with
        // RC_SKIP.
        if (requestCode == 1000) {
            if (resultCode == RC_READY) {
                TaskController.getInst().readRetailTask(taskId, retailId, new SimpleProgressListener<RetailTask>() {
                    @Override
                    public void onEnd(final RetailTask obj) {
                        super.onEnd(obj);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                current = obj;
                                ((TextView) title).setText(obj.getTask().getTitle());
                                ((TextView) description).setText(obj.getTask().getDescription());
                            }
                        });
                    }
                });
            } else if (resultCode == RC_DELETE) {
                setResult(RC_SKIP);
                finish();
            }
        } else if (requestCode == 25800) {
            // Request code 25800 closes this screen once that child reports RC_READY.
            if (resultCode == RC_READY) {
                finish();
            }
        }
    }

    /**
     * For user-managed tasks, new and edit modes copy the typed title and description, while view
     * and notify modes mark the task completed with success equal to isOK; the task is then saved
     * and RC_READY returned. Other tasks are handed to TaskAttachmentActivity with their
     * retailTaskId and isOK.
     */
    public void onReadyButtonClick(boolean isOK) {
        if (current.getUserManaged() != null && current.getUserManaged()) {
            if (mode == NEW_MODE || mode == EDIT_MODE) {
                String newTitle = ((EditText) title).getText().toString();
                // A title of only spaces trims to an empty string and is rejected, just like an
                // empty one.
                if ("".equals(newTitle.trim())) {
                    showAlert(R.string.enter_title);
                    return;
                }
                current.getTask().setTitle(newTitle);
                current.getTask().setDescription(((EditText) description).getText().toString());
                current.setUserManaged(true);
            } else {
                // Cancel in notify mode, for example, gives completed true and successfully false.
                current.setCompleted(true);
                current.setSuccessfully(isOK);
            }
            if (mode == NEW_MODE) {
                // A new task gets its GUID only at the first save, and it starts as not completed.
                current.getTask().setTaskId(GUIDGenerator.newGUID());
                current.setCompleted(false);
                // The creation date is reset to the moment of saving, replacing the one set in
                // onCreate.
                current.getTask().setDtCreated(new Date());
                TaskController.getInst().saveRetailTask(current,
                        new SimpleProgressListener<Void>() {
                            @Override
                            public void onEnd(Void obj) {
                                super.onEnd(obj);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        setResult(RC_READY);
                                        finish();
                                    }
                                });
                            }
                        });
            } else {
                // Every save of an existing task stamps the report date, edits included.
                current.setReportDate(new Date());
                TaskController.getInst().saveRetailTask(current, new SimpleProgressListener<Void>() {
                    @Override
                    public void onEnd(Void obj) {
                        super.onEnd(obj);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setResult(RC_READY);
                                finish();
                            }
                        });
                    }
                });
            }
        } else {
            TaskAttachmentActivity.finishTask(this, current.getRetailTaskId(), isOK);
        }
    }

    @OnOptionsItemSelected(R.id.remind_later)
    public void remindLater(MenuItem item) {
        // Returns RC_SKIP without changing the task, so the caller can remind later.
        setResult(RC_SKIP);
        finish();
    }

    /**
     * Holds the attachment ids of the task's report document; reload rebuilds imgList by calling
     * getView for every position.
     */
    public class ImagesAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Synchronized list; the clear and addAll in reload run inside one synchronized block, so
         * the list is never read half replaced.
         */
        private final List<Long> items = Collections.synchronizedList(new ArrayList<Long>());

        public ImagesAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Finds the report document on the UI thread. With no document, items and imgList stay as
         * they are; otherwise the ids are fetched asynchronously and both are replaced on the UI
         * thread.
         */
        public void reload() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("ASSISTEX", "Load attachments in checkList");

                    Document document = TaskReportController.getInst().findTaskDocument(current.getRetail().getRetailId(), current.getTask().getTaskId());
                    final Long docId = document != null ? document.getDocumentId() : null;

                    if (docId != null) {
                        Log.d("ASSISTEX", "DocId not null and equals to " + docId.toString());
                        MTController.getInst().attachmentIdsList(docId, new SimpleProgressListener<List<Long>>() {

                            @Override
                            public void onEnd(final List<Long> obj) {
                                super.onEnd(obj);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.d("ASSISTEX", "Items count = " + Integer.toString(obj.size()));
                                        synchronized (items) {
                                            items.clear();
                                            items.addAll(obj);
                                        }

                                        imgList.removeAllViews();
                                        for (int i = 0; i < adapter.getCount(); i++) {
                                            // Passing a null convertView makes every row a freshly
                                            // inflated view.
                                            imgList.addView(adapter.getView(i, null, imgList));
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the attachment id itself.
            return items.get(position);
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Long id = items.get(position);
            Log.d("ASSISTEX", "Load attachment = " + id.toString());
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.photo_list_item_m, null);
            }
            final ImageView img = (ImageView) convertView
                    .findViewById(R.id.imageView);
            convertView.setClickable(false);
            img.setClickable(false);
            convertView.setTag(img.getTag());


            // NOT_FOUND is the default, so a failed status lookup shows the not-found placeholder
            // after the exception is handled.
            MTController.AttachmentStatus status = MTController.AttachmentStatus.NOT_FOUND;
            try {
                status = MTController.getInst().getAttachmentFilePersistenceStatus(id);
            } catch (Exception e) {
                ActivityExceptionHandler.handleException(e);
            }
            // ORIGINAL loads the file contents asynchronously into bout and decodes them on the UI
            // thread; CHANGED and NOT_FOUND show fixed placeholder images.
            switch (status) {
                case ORIGINAL:
                    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    MTController.getInst().loadAttachmentContent(id, 0, new SimpleProgressListener<Void>() {
                        @Override
                        public void onStart(Void obj) {
                            Log.d("ASSISTEX", "Loading image " + id.toString());
                        }

                        @Override
                        public void onEnd(Void result) {

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // The whole buffer is decoded; if the bytes cannot be
                                        // decoded, decodeByteArray returns null and the image is
                                        // left empty.
                                        img.setImageBitmap(BitmapFactory.decodeByteArray(bout.toByteArray(), 0, bout.size()));
                                    } finally {
                                        try {
                                            bout.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }

                            });
                        }

                        @Override
                        public void onException(Void result, Throwable e) {
                            super.onException(result, e);
                        }
                    }, bout);
                    break;
                case CHANGED:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.file_was_changed));
                    break;
                case NOT_FOUND:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.file_not_found));
                    break;
                default:
                    break;
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is captured, and the id is read from items at tap time to open
                    // the preview through Gallery.
                    Gallery.previewImage(TaskActivity.this, items.get(position));
                }
            });
            return convertView;
        }

    }

}
