/*
 * Builds and shows AlertDialogs for notes, confirmations, messages, single-choice lists and a
 * storage error, plus a full-screen fragment for picking a recording duration. Most public
 * builders resolve resource ids to strings first, with -1 meaning "no title", and then call a
 * string-based builder. The builders and list dialogs pass the created dialog to showStyledDialog,
 * which shows it as non-cancelable and colors both buttons. A dialog is shown only when the
 * activity is non-null and not finishing. The duration fragment gets its preselected radio id
 * through its arguments and reports the chosen id and milliseconds to a listener set after show.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import base.BaseActivity;
import app.base.BaseDialogFragment;
import app.storage.FileCacheManager;
import app.util.AppUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.JsonFileData;

public class DialogUtils {

    /**
     * 保存笔记
     */
    private static void saveNote(JsonFileData temp, 
                                    TextInputEditText content,
                                    FileCacheManager fileCacheManager,
                                    DialogInterface dialog, 
                                    int which) {
        // A null temp leaves the typed text unused and nothing is written. Otherwise the edit text
        // is copied into the record before either save path runs, so both paths persist the new
        // note.
        if (temp != null) {
            temp.setInitial_note(String.valueOf(content.getText()));
        } else {
            // no recording to keep the note with
            return;
        }
        // An empty or null SID sends the record to saveJsonEverywhere. A record with a SID is
        // written to the cache and its note is then pushed separately through syncInitialNote.
        if (TextUtils.isEmpty(temp.getSID())) {
            fileCacheManager.saveJsonEverywhere(temp);
        } else {
            fileCacheManager.saveJsonToCache(temp);
            fileCacheManager.syncInitialNote(temp);
        }
    }

    /**
     * 显示笔记对话框
     */
    public static void showNoteDialog(Activity activity, 
                                        JsonFileData temp,
                                        FileCacheManager fileCacheManager) {
        LayoutInflater factory = LayoutInflater.from(activity);
        // A null parent is passed because the AlertDialog supplies the container once setView runs
        // below.
        View noteView = factory.inflate(R.layout.dialog_add_note, null);
        TextInputEditText content = noteView.findViewById(R.id.tv_content_note);
        // The field is prefilled only when the record already has a non-empty note, so a new note
        // starts blank.
        if (temp != null) {
            if (!TextUtils.isEmpty(temp.getInitial_note())) {
                content.setText(temp.getInitial_note());
            }
        }
        content.requestFocusFromTouch();
        // The negative button has no listener and only dismisses. The positive lambda captures
        // content and reads its text at click time, so it saves whatever the user has typed by
        // then.
        AlertDialog.Builder builder = 
                new AlertDialog.Builder(activity, R.style.NotesRoundedCornersDialog)
        .setTitle(R.string.add_note_title)
        .setNegativeButton(R.string.no, null)
        .setPositiveButton(R.string.ok, (dialog, which)
            -> saveNote(temp, content, fileCacheManager, dialog, which));
        
        builder.setView(noteView);
        showStyledDialog(activity, builder.create());

    }			

    /**
     * Returns without showing when the activity is null, finishing or destroyed. Callers that
     * return the dialog still hand back the unshown instance in that case.
     */
    private static void showStyledDialog(Activity activity, AlertDialog dialog) {
        if (activity == null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // This makes Back and outside taps keep the dialog open, so it closes only through its
        // buttons.
        dialog.setCancelable(false);
        dialog.show();

        // Button colors are set after show() because AlertDialog creates its button views only
        // when it is first shown, and getButton returns null before that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                activity.getResources().getColor(R.color.colorPrimaryDark));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                activity.getResources().getColor(R.color.colorPrimaryDark));
    }

    public static AlertDialog createAlertDialogRes(Activity activity,
                                               DialogInterface.OnClickListener okListener,
                                               int resIdMessage,
                                               int resIdTitle,
                                               int resIdPositive,
                                               DialogInterface.OnClickListener cancelListener,
                                               int resIdNegative) {
        // A title id of -1 becomes an empty string, which createAlertDialog reads as "no title".
        // The other three ids are always resolved, so they must be valid string resources.
        var title = resIdTitle == -1 ? "" : activity.getString(resIdTitle);
        return createAlertDialog(activity, okListener,
                activity.getString(resIdMessage),
                title,
                activity.getString(resIdPositive),
                cancelListener,
                activity.getString(resIdNegative));
    }

    public static AlertDialog createAlertDialog(Activity activity,
                                               DialogInterface.OnClickListener okListener,
                                               String message,
                                               String title,
                                               String positive,
                                               DialogInterface.OnClickListener cancelListener,
                                               String negative) {
        // Null is returned with no dialog when the activity is null or finishing. A destroyed
        // activity passes this check, but showStyledDialog then declines to show the dialog.
        if (activity == null) return null;
        if (activity.isFinishing()) return null;
        var builder = new AlertDialog.Builder(activity,
                R.style.RoundedCornersDialog);
        builder.setMessage(message);
        // title must be non-null, because isEmpty is called on it directly; an empty string omits
        // the title row.
        if (!title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(positive, okListener);
        builder.setNegativeButton(negative, cancelListener);

        builder.setCancelable(false);
        var dialog = builder.create();
        showStyledDialog(activity, dialog);
        return dialog;
    }

    public static void showMessageDialog(Activity activity,
                                         DialogInterface.OnClickListener okListener,
                                         String message,
                                         int positiveResId) {
        // Passing -1 as the title id yields a message dialog without a title.
        createMessageDialog(activity, okListener, message, -1, positiveResId);
    }

    public static AlertDialog createMessageDialogRes(Activity activity,
                                                     DialogInterface.OnClickListener okListener,
                                                     int messageResId,
                                                     int titleResId,
                                                     int positiveResId) {
        // Only the message id is resolved here; the title and positive ids go through as ids to
        // createMessageDialog.
        return createMessageDialog(activity, okListener,
                activity.getString(messageResId), titleResId, positiveResId);
    }


    public static AlertDialog createMessageDialog(Activity activity,
                                                  DialogInterface.OnClickListener okListener,
                                                  String message,
                                                  int titleResId,
                                                  int positiveResId) {
        if (activity == null) return null;
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder
                (activity, R.style.RoundedCornersDialog);
        builder.setMessage(message);
        // For example, titleResId -1 skips setTitle and any other value is used as a string
        // resource.
        if (titleResId != -1) {
            builder.setTitle(titleResId);
        }

        // The negative button is always the "no" string with no listener, so it only dismisses.
        builder.setPositiveButton(positiveResId, okListener)
                .setNegativeButton(R.string.no, null);
        builder.setCancelable(false);
        var dialog = builder.create();
        showStyledDialog(activity, dialog);
        return dialog;

    }

    public static void showLongTermRecordOptions(BaseActivity activity,
                                                 int checkedItemResId,
                                                 DurationSelectListener listener) {
        // The preselected id is packed into the fragment's arguments by newInstance.
        var fragment = DurationOptionDialogFragment.newInstance(checkedItemResId);
        fragment.show(activity.getSupportFragmentManager(),
                "LongTermRecordOptionDialogFragment");
        // The listener is assigned after show() and lives only in a field, not in the arguments.
        // It is read when OK is tapped, so a fragment recreated by the system has none and OK only
        // dismisses.
        fragment.setListener(listener);
    }


    public static void showDeviceList(Activity activity, String[] listItems,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener) {
        // Row 0 is preselected. Each tap records the tapped index on the list view through
        // onDeviceItemSelected, but the tag stays unset until the user taps a row.
        showStyledDialog(activity,
                new AlertDialog.Builder(activity,
                R.style.RoundedCornersDialog)
                .setTitle(R.string.device_list_title)
                .setNegativeButton(R.string.no, cancelListener)
                .setPositiveButton(R.string.connect, okListener)
                .setSingleChoiceItems(listItems, 0,
                        (dialog, which) -> onDeviceItemSelected(dialog, which))
                .create());
    }

    public static void showSelectionList(Activity activity, String[] listItems,
                                         int checkedItem,
                                         DialogInterface.OnClickListener okListener) {
        // A null or empty list shows nothing. A checkedItem of -1 shows the list with no row
        // checked.
        if (listItems == null || listItems.length == 0) return;
        showStyledDialog(activity,
                new AlertDialog.Builder(activity,
                        R.style.RoundedCornersDialog)
                        .setTitle(R.string.selection_list_title)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.ok, okListener)
                        .setSingleChoiceItems(listItems, checkedItem,
                                (dialog, which) -> onSelectionItemSelected(dialog, which))
                        .create());
    }

    /**
     * Tapping a row keeps the dialog open. The index is stored as the list view's tag so it can be
     * read from the dialog when a button is clicked.
     */
    private static void onDeviceItemSelected(DialogInterface dialog, int which) {
        ((AlertDialog)dialog).getListView().setTag(which);
    }

    private static void onSelectionItemSelected(DialogInterface dialog, int which) {
        ((AlertDialog)dialog).getListView().setTag(which);
    }

    public static AlertDialog createTitledDialogRes(Activity activity, int messageResId,
                                                    int titleResId,
                                                    DialogInterface.OnClickListener okListener,
                                                    int positiveResId) {

        if (activity == null) return null;
        if (activity.isFinishing()) return null;
        // A title id of -1 becomes an empty string, which createTitledDialog treats as "no title".
        var title = titleResId != -1 ? activity.getResources().getString(titleResId) : "";
        return createTitledDialog(activity,
                activity.getResources().getString(messageResId),
                title, okListener, activity.getResources().getString(positiveResId));
    }

    /**
     * The dialog has only a positive button. Because it is non-cancelable, that button is the only
     * way to close it.
     */
    public static AlertDialog createTitledDialog(Activity activity, String message, String title,
                                                 DialogInterface.OnClickListener okListener,
                                                 String positive) {

        if (activity == null) return null;
        if (activity.isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder
                (activity, R.style.RoundedCornersDialog);

        builder.setMessage(message);
        if (!title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setCancelable(false)
        .setPositiveButton(positive, okListener);

        var dialog = builder.create();
        showStyledDialog(activity, dialog);
        return dialog;
    }

    public static void showStorageFullError(Activity activity) {
        // The storage-full message carries the recording-failed title. The noOp listener still
        // lets the OK button dismiss the dialog, since AlertDialog buttons dismiss after their
        // listener runs.
        createTitledDialogRes(activity,
                R.string.status_local_storage_full,
                R.string.status_recording_failed,
                (dialog, which) -> noOp(dialog, which),
                R.string.ok);
    }
    private static void noOp(DialogInterface dialog, int which) {

    }

    /**
     * A full-screen dialog fragment of duration radio buttons. The chosen button's label is mapped
     * to milliseconds, and the choice is passed to a DurationSelectListener.
     */
    public static class DurationOptionDialogFragment extends BaseDialogFragment {
        int checkedResId = 0;
        public static String ARG_CHECKED_ITEM_RES_ID = "ARG_CHECKED_ITEM_RES_ID";
        RadioGroup durationGroup;
        TextView okButton;
        TextView cancelButton;
        DurationSelectListener listener;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NORMAL,
                    R.style.FullscreenDialogFragment);
            // Arguments must have been set, as newInstance does; a missing key yields 0, which
            // checks no button.
            checkedResId = getArguments().getInt(ARG_CHECKED_ITEM_RES_ID, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the dialog fragment attaches the returned view itself.
            return inflater.inflate(R.layout.dialog_long_term_record_option,
                                    container, false);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            durationGroup = view.findViewById(R.id.duration_rd_gp);

            okButton = view.findViewById(R.id.btn_ok);
            cancelButton = view.findViewById(R.id.btn_cancel);

            // The duration_6_rb option is hidden when arbitrary recording permission is missing.
            // The preselected id from the arguments is still checked afterwards; 0 checks none.
            if (!AppUtils.hasArbitraryRecordingPermission(requireContext()))
                view.findViewById(R.id.duration_6_rb).setVisibility(View.GONE);
            RadioButton checkedButton = view.findViewById(checkedResId);
            if (checkedButton != null)
                checkedButton.setChecked(true);

            // The root view is passed along so the checked radio button can be found by id when OK
            // is tapped.
            okButton.setOnClickListener(v -> onOkClicked(view, v));
            cancelButton.setOnClickListener(this::onCancelClicked);
            // The full-screen root acts as the outside area, so a tap on it dismisses the dialog
            // like Cancel does.
            view.setOnClickListener(this::onOutsideClicked);
            // A click listener on the inner panel consumes taps inside it, so they do not reach
            // the root's dismissing listener.
            view.findViewById(R.id.dialog_main).setOnClickListener(DurationOptionDialogFragment::onMainClicked);
        }

        private static void onMainClicked(View view) {
            //noop
        }

        private void onOutsideClicked(View view) {
            dismiss();
        }

        private void onCancelClicked(View view) {
            dismiss();
        }

        private void onOkClicked(View root, View view) {
            var checkedButtonId = durationGroup.getCheckedRadioButtonId();
            // The duration comes from the checked button's label rather than its id, so each label
            // must equal one of the long_term_record_time strings in the current locale. Otherwise,
            // or with no button checked, the 10 s default below is used.
            var checkedText = checkedButtonId == View.NO_ID ? "" : ((RadioButton)root.findViewById(checkedButtonId)).getText().toString();
            // defaults to 10 s when no known option text matches
            var duration = 10000L;
            // The first matching label wins. For example, a label equal to the 3-minute string
            // gives 180000 ms, the Unlimited label gives -1, and an empty label keeps 10000.
            if (checkedText.equals(requireContext().getString(R.string.long_term_record_time_10_s)))
                duration = 10000L;
            else if (checkedText.equals(requireContext().getString(R.string.long_term_record_time_30_s)))
                duration = 30000L;
            else if (checkedText.equals(requireContext().getString(R.string.long_term_record_time_1_min)))
                duration = 60000L;
            else if (checkedText.equals(requireContext().getString(R.string.long_term_record_time_3_min)))
                duration = 180000L;
            else if (checkedText.equals(requireContext().getString(R.string.long_term_record_time_5_min)))
                duration = 300000L;
            else if (checkedText.equals(requireContext().getString(R.string.long_term_record_time_Unlimited)))
                duration = -1L;

            // The listener receives the raw button id, or View.NO_ID when nothing was checked,
            // together with the duration. The fragment dismisses whether or not a listener is
            // present.
            if (listener != null)
                listener.onDurationSelected(checkedButtonId, duration);
            dismiss();
        }

        /**
         * The preselected id travels in the arguments Bundle rather than a field, and is read back
         * in onCreate.
         */
        public static DurationOptionDialogFragment newInstance(int checked_res_id) {
            var frag = new DurationOptionDialogFragment();

            var args = new Bundle();
            args.putInt(ARG_CHECKED_ITEM_RES_ID, checked_res_id);

            frag.setArguments(args);
            return frag;
        }

        public void setListener(DurationSelectListener listener) {
            this.listener = listener;
        }
    }

    /**
     * The callback for the duration fragment. id is the checked radio button's view id or
     * View.NO_ID, and duration is in milliseconds, with -1 meaning unlimited.
     */
    public interface DurationSelectListener {
        void onDurationSelected(int id, long duration);
    }
}
