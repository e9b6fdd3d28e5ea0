package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.functional.Fn;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Asks the user whether to trust a server whose certificates are not trusted.
 */
public class CertificateDialogFragment extends DialogFragment {
    private static final String ARGUMENT_HOST = "host";
    private static final Object askLock = new Object();
    /**
     * Where the shown dialog puts the user's answer; null while no question is open.
     */
    private static volatile BlockingQueue<Boolean> pendingAnswer = null;

    public CertificateDialogFragment() {
    }

    /**
     * Shows the question on the UI thread and blocks until the user answers, so it must be called
     * on a worker thread. Questions from several threads are asked one after another.
     *
     * @param callback not called here: the caller passes the returned answer on itself
     * @return true if the user chose to trust the host (false when the dialog is cancelled)
     */
    public static boolean ask(final String host, Fn.VoidUnary<Boolean> callback) {
        synchronized (askLock) {
            final BlockingQueue<Boolean> answer = new ArrayBlockingQueue<Boolean>(1);
            pendingAnswer = answer;
            try {
                Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final CertificateDialogFragment fragment = new CertificateDialogFragment();
                            final Bundle arguments = new Bundle();
                            arguments.putString(ARGUMENT_HOST, host);
                            fragment.setArguments(arguments);
                            AppActivity.instance.getSupportFragmentManager().beginTransaction()
                                    .add(fragment, CertificateDialogFragment.class.getName())
                                    .commitAllowingStateLoss();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            answer.offer(false);
                        }
                    }
                });
                return answer.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } finally {
                pendingAnswer = null;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String host = getArguments() != null ? getArguments().getString(ARGUMENT_HOST) : null;
        return new AlertDialog.Builder(getActivity())
                .setTitle(host)
                .setMessage(getString(R.string.untrustedCertificate, host))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answer(false);
    }

    private static void answer(boolean trust) {
        final BlockingQueue<Boolean> answer = pendingAnswer;
        if (answer != null)
            answer.offer(trust);
    }
}
