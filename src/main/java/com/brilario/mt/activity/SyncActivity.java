/*
 * Shows a sync progress screen that starts a sync run on the shared MTController singleton and
 * mirrors its progress as one row per task type. On a first start it reads the launch extras, may
 * ask whether to run at all and whether to send pending documents, then calls sync. On later
 * starts it only redraws the controller's current task list. The listener is registered in onStart
 * and removed in onStop, so progress, completion, cancel and error callbacks reach the screen only
 * while it is visible, and each outcome ends by finishing the activity.
 */
package com.brilario.mt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.transport.TransportException;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.SyncProgressBean;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;

import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

@ContentView(content = R.layout.sync)
public class SyncActivity extends BaseActivity {

    /**
     * When true, startSync counts documents in the FOR_SEND status and asks the user about sending
     * them before the sync begins.
     */
    private boolean askUpdateServer;

    /**
     * Set to true when the mode is 0 or 1 and no sending question is asked, or when the user
     * agrees to send pending documents.
     */
    private boolean updateServer;

    /**
     * Mode handed to MTController.sync, read from the "syncMode" extra; agreeing to send documents
     * turns mode 2 into mode 0.
     */
    private int syncMode;

    @BindView(R.id.cancel_button)
    private Button cancelButton;

    @BindView(R.id.task_container)
    LinearLayout tasksContainer;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that are not activities, such as a service, open this
     * screen.
     */
    public static void start(Context context, int syncTaskType, boolean askUpdateServer, boolean askExecute) {
        Intent intent = new Intent(context, SyncActivity.class);
        intent.putExtra("syncMode", syncTaskType);
        intent.putExtra("askUpdateServer", askUpdateServer);
        intent.putExtra("askExecute", askExecute);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Set in onRestart so that onStart can tell a return to the screen from a first launch;
     * without it, coming back after a finished sync would start a new one.
     */
    boolean isRestart = false;

    /**
     * Puts no sync extras, so if no sync is running, onStart reads the Bundle defaults 0 and false
     * and at once starts a mode 0 sync.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SyncActivity.class);
        intent.putExtra("serviceConnect", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelling stops the controller's run before closing; any failure while finishing goes
        // to the shared exception handler.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MTController.getInst().cancelSync();
                try {
                    SyncActivity.this.finish();
                } catch (Throwable th) {
                    ActivityExceptionHandler.handleException(th);
                }
            }

        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isRestart = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        MTController.getInst().addListener(listener);
        // A new sync is set up only on a first start with nothing running; otherwise the screen
        // just attaches to the existing run.
        if (!MTController.getInst().isSyncStarted() && !isRestart) {
            Bundle bundle = getIntent().getExtras();
            syncMode = bundle.getInt("syncMode");
            askUpdateServer = bundle.getBoolean("askUpdateServer");
            boolean askExecute = bundle.getBoolean("askExecute");
            if (!askUpdateServer) {
                // For example, mode 2 without a question leaves updateServer false, while mode 0
                // or 1 sets it to true.
                updateServer = syncMode == 0 || syncMode == 1;
            }
            if (askExecute) {
                showYesNoDialog(R.string.sync_question, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startSync(askUpdateServer);
                    }
                }, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        SyncActivity.this.finish();
                    }
                });
            } else {
                startSync(askUpdateServer);
            }
        } else {
            // After a restart, the sync may have ended while the screen was hidden; in that case
            // the flag is reset and the screen closes instead of starting again.
            publishTasks(MTController.getInst().getSyncTasks());
            if (!MTController.getInst().isSyncStarted() && isRestart) {
                isRestart = false;
                finish();
            }
        }
    }

    /**
     * Runs in two passes when askUpdateServer is true: the first pass counts pending documents and
     * may ask a question, and every path then calls startSync(false). That second call cancels any
     * running sync before starting, so only one run is active.
     */
    protected void startSync(boolean askUpdateServer) {
        if (!askUpdateServer) {
            if (MTController.getInst().isSyncStarted()) {
                MTController.getInst().cancelSync();
            }
            MTController.getInst().sync(syncMode);
        } else {
            long forUpdateCount = MT.pm().query(Document.class).whereEqual("status", MTDocument.STATUS.FOR_SEND.ordinal()).count();
            if (forUpdateCount > 0) {
                showYesNoDialog(R.string.do_you_want_send_orders, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        updateServer = true;
                        // For example, mode 2 with three documents waiting and the answer Yes ends
                        // in sync(0), the mode that onStart also pairs with updateServer.
                        if (syncMode == 2) {
                            syncMode = 0;
                        }
                        startSync(false);
                    }
                }, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startSync(false);
                    }
                });
            } else {
                startSync(false);
            }
        }
    }

    /**
     * Receives controller events, which may come from a non-UI thread, so each handler that
     * touches views switches to the main thread first.
     */
    MTListener listener = new MTListener() {

        public void onSyncProgress(final List<SyncProgressBean> syncTasks) {
            // Progress lists are drawn on the main looper because publishTasks changes views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    publishTasks(syncTasks);
                }
            });
        }

        // Pressing OK on the completion alert closes the screen, and errors from finish are
        // ignored.
        public void onSyncComplete() {
            showAlert(getString(R.string.sync_status_sync_completed), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        finish();
                    } catch (Throwable th) {
                    }
                }
            });
        }

        public void onSyncCanceled() {
            runOnUiThread(new Runnable() {

                public void run() {
                    finish();
                }
            });
        }

        // Turns the failure into one alert text. HTTP 401 or 403 gives the certificate message,
        // 402 gives the payment message, and any other status is appended to a generic text, so
        // 500 becomes that text followed by "500". A refused host connection gets its own message.
        // An XSyncException marked as user-friendly shows its own message, and anything else gets
        // the generic sync error.
        public void onSyncError(final Throwable e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String tmpMsg;
                        if (e instanceof TransportException) {
                            int httpStatus = ((TransportException) e).getHttpStatusCode();
                            switch (httpStatus) {
                                case 401:
                                case 403:
                                    tmpMsg = getString(R.string.can_not_connect_with_certificate);
                                    break;
                                case 402:
                                    tmpMsg = getString(R.string.can_not_connect_payment_required);
                                    break;
                                default:
                                    tmpMsg = getString(R.string.can_not_connect_http_status) + httpStatus;
                                    break;
                            }
                        } else if (e instanceof HttpHostConnectException) {
                            tmpMsg = getString(R.string.can_not_connect);
                        } else {
                            if (e instanceof XSyncException && ((XSyncException) e).isUserFriendlyMessage()) {
                                tmpMsg = e.getMessage();
                            } else {
                                tmpMsg = getString(R.string.sync_error_msg);
                            }
                        }

                        // Confirming the alert finishes the activity on the UI thread, and all
                        // failures here are swallowed so that error reporting cannot itself crash
                        // the screen.
                        showAlert(tmpMsg, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            SyncActivity.this.finish();
                                        } catch (Throwable th) {
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Throwable th) {
                    }
                }
            });
        }
    };

    /**
     * Detaching here stops callbacks from reaching a stopped screen; the sync itself keeps running
     * in the controller.
     */
    @Override
    protected void onStop() {
        MTController.getInst().removeListener(listener);
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a sync, Back asks first instead of calling super, so the screen is not closed
        // before the answer. Yes cancels the run if it is still going and then closes. No closes
        // without cancelling, and the controller keeps syncing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MTController.getInst().isSyncStarted()) {
                showYesNoDialog(R.string.do_you_want_cancel_sync, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (MTController.getInst().isSyncStarted()) {
                            MTController.getInst().cancelSync();
                        }
                        SyncActivity.this.finish();
                    }
                }, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        SyncActivity.this.finish();
                    }
                });
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rows are found by a tag holding the task type name, so each type is inflated once and then
     * reused on later updates. A row counts as done only when total is above zero and completed
     * equals total. It then hides its bar and shows the ok image, swapped for the alert drawable
     * if the task failed. A task with total 0 is never marked done. Any exception is logged and
     * the remaining rows are skipped.
     */
    protected void publishTasks(List<SyncProgressBean> syncTasks) {
        try {
            for (SyncProgressBean bean : syncTasks) {
                LinearLayout taskView = (LinearLayout) tasksContainer.findViewWithTag(bean.getTaskType().name());
                if (taskView == null) {
                    taskView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sync_task, null);
                    taskView.setTag(bean.getTaskType().name());
                    tasksContainer.addView(taskView);
                }
                TextView view = (TextView) taskView.findViewById(R.id.sync_status);
                ProgressBar progressBar = (ProgressBar) taskView.findViewById(R.id.progress_bar);
                view.setText(bean.getTaskName());
                progressBar.setMax(bean.getTotal());
                progressBar.setProgress(bean.getCompleted());
                if (bean.getTotal() > 0 && bean.getTotal() == bean.getCompleted()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (bean.isFailed()) {
                        ImageView image = (ImageView) taskView.findViewById(R.id.ok_img);
                        image.setImageResource(R.drawable.alert);
                    }
                    taskView.findViewById(R.id.ok_img).setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable e) {
            Log.e("ASSISTEX", e.getMessage(), e);
        }
    }

}
