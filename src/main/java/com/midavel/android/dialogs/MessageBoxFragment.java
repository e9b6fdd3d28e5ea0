package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.google.inject.Singleton;

/**
 * Диалоговое окно
 */
@Singleton
public class MessageBoxFragment extends DialogFragment {


    private final String title;
    private final String message;

    /**
     *
     * При изменении ориентации или невозможности пересоздать фрагмент использовать данный конструктор.
     */
    public MessageBoxFragment() {
        // The system recreates the dialog with this constructor; the text then comes from the
        // arguments that show() set.
        this.title = "";
        this.message = "";
    }

    /**
     *
     * @param title Заголовок
     * @param message Сообщение диалога
     */
    public MessageBoxFragment(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Resources and the builder use the static AppActivity.instance, not getActivity(), so
        // that activity must exist when the dialog is created.
        Resources res = AppActivity.instance.getResources();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        //noinspection all
        AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.instance)
                .setTitle(args.getString("title", title))
                .setMessage(args.getString("message", message))

                .setPositiveButton(res.getString(R.string.ok), null);

        return builder.create();

    }

    /**
     *
     * @param title Заголовок
     * @param message Сообщение диалога
     */
    public static void show(String title, String message) {

        MessageBoxFragment newFragment = new MessageBoxFragment(title, message);

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        newFragment.setArguments(args);

        Utils.freezeThreadWhenInBackgroundAndWakeUpOnResume();

        // The tag is the class name, so every message box shares the same tag.
        newFragment.show(AppActivity.instance.getSupportFragmentManager(), newFragment.getClass().getName());

    }
}
