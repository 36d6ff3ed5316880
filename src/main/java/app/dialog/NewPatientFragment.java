/*
 * A full-screen dialog collects a patient's MRN, names, gender, electrode size and date of birth,
 * saves the patient, and can then open the summary screen. All form state lives in the shared
 * static Patient.sCurrentPatient. The constructor seeds it, and the spinner listeners, the date
 * picker and the validators write into it as the user edits. onCreate restores the flags from the
 * arguments, onCreateView adapts the date-of-birth controls to the session's mode, and
 * onViewCreated fills the fields and registers a broadcast receiver. onRecordClicked validates the
 * form and hands the patient to the repository, and the receiver's broadcast finishes the flow.
 * The receiver is unregistered in onDestroyView and the repository is released in onDismiss.
 */
package app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.brilerio.qtecg.SummaryActivity;
import com.brilerio.qtecg.SummaryLongTermRecordActivity;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.HistoryObject;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.server.ConfigurationObject;
import com.brilerio.qtecg.server.User;

import app.repository.LocalPatientRepository;
import app.repository.PatientRepository;
import app.session.SessionManager;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.Log2;
import app.util.NetworkUtils;

import java.util.Calendar;

public class NewPatientFragment extends DialogFragment
{
    public static final String TAG = NewPatientFragment.class.getSimpleName();

    /**
     * Static, so the value from the latest factory call applies to every instance. It is read only
     * when one of the summary activities is launched.
     */
    private static ConfigurationObject configuration;

    private Activity activity;
    private Context context;
    /**
     * Date-of-birth mode read from SessionManager in onCreate. onCreateView uses it to choose
     * which of the day, month and year controls are shown.
     */
    private int layoutMode;

    /**
     * True when an existing patient was passed in or the dialog is read-only. populateFields uses
     * it to decide whether the calendar date overwrites the patient's date-of-birth parts.
     */
    private boolean hasPatient;

    /**
     * When set, onCreateView hides the action buttons and blocks input on every field, so a save
     * can never start.
     */
    private boolean readOnly;

    private Toolbar toolbar;
    private ViewGroup actionButtons;
    private Button recordButton;

    private EditText mrnInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText dobDayInput;
    private EditText dobYearInput;
    private TextInputLayout mrnLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout dobDayLayout;
    private TextInputLayout dobYearLayout;

    private RelativeLayout dobMonthLayout;

    private TextView dobValue;
    private TextView dobError;
    private TextView dobNotAvailable;
    private Spinner genderSpinner;
    private Spinner sizeSpinner;
    private Spinner monthSpinner;
    private ProgressBar progressBar;

    /**
     * Stays true until the first change to the year field. populateFields fills MRN and names
     * before the year, so FieldWatcher skips validating their initial text and shows no error for
     * it.
     */
    private boolean pristine = true;

    /**
     * Holds the date the picker opens at. It is loaded from the patient's dob in populateFields
     * and updated by the picker's listener.
     */
    final Calendar calendar = Calendar.getInstance();

    private PatientRepository patientRepository;

    /**
     * Set only when the record button started the save. The receiver opens SummaryActivity only
     * when this is true.
     */
    private boolean recordRequested = false;

    public NewPatientFragment()
    {
        // used when the framework recreates the dialog; onCreate reads the flags from the arguments
    }

    /**
     * A null patient resets the shared current patient first. Read-only implies hasPatient even
     * when p is null. The two flags go into the arguments so that a recreated instance built by
     * the no-arg constructor gets them back in onCreate.
     */
    public NewPatientFragment(Patient p, boolean isReadOnly)
    {
        if (p == null) {
            // clear existing patient
            AppUtils.resetCurrentPatient();
        }

        hasPatient = isReadOnly || p != null;
        readOnly = isReadOnly;
        Bundle args = new Bundle();
        args.putBoolean("hasPatient", hasPatient);
        args.putBoolean("readOnly", readOnly);
        setArguments(args);

        // initialize with existing patient info, if present
        if (hasPatient) {
            // When a current patient already exists, that instance stays in place and receives p
            // through copy, so other holders of the reference see the update.
            if (Patient.sCurrentPatient == null)
                Patient.sCurrentPatient = p;
            else
                Patient.sCurrentPatient.copy(p);
        }
    }

    /**
     * Opens an editable dialog for a brand-new patient by passing null, which resets the current
     * patient before the dialog is shown.
     */
    public static NewPatientFragment newInstance(FragmentManager fm, ConfigurationObject config)
    {
        NewPatientFragment newFragment = new NewPatientFragment(null, false);
        newFragment.show(fm, TAG);
        configuration = config;

        return newFragment;
    }

    /**
     * Opens the dialog for an existing patient. With isReadOnly true, every control is disabled
     * and the save buttons are hidden.
     */
    public static NewPatientFragment newInstanceWithPatient(FragmentManager fm, ConfigurationObject config, Patient p, boolean isReadOnly)
    {
        NewPatientFragment newFragment = new NewPatientFragment(p, isReadOnly);

        newFragment.show(fm, TAG);
        configuration = config;

        return newFragment;
    }

    /**
     * Fills the inputs from the shared patient, then attaches listeners. Each spinner listener
     * writes its choice straight back into Patient.sCurrentPatient, so the patient reflects the
     * selection before any validation runs.
     */
    private void populateFields()
    {
        mrnInput.setText(Patient.sCurrentPatient.mrn);
        firstNameInput.setText(Patient.sCurrentPatient.first_name);
        lastNameInput.setText(Patient.sCurrentPatient.last_name);
        dobValue.setText(Patient.sCurrentPatient.getDob());
        dobDayInput.setText(Patient.sCurrentPatient.getDobDay());
        dobYearInput.setText(Patient.sCurrentPatient.getDobYear());

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.gender, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        if (!TextUtils.isEmpty(Patient.sCurrentPatient.gender)) {
            // Maps the stored gender name back to its spinner position. Without a stored gender,
            // the spinner keeps its first entry.
            genderSpinner.setSelection(Patient.Gender.indexOfName(Patient.sCurrentPatient.gender));
        }
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Patient.sCurrentPatient.gender = Patient.Gender.nameAt(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // initialize calendar with default or existing dob
        calendar.setTime(AppUtils.parseBirthDate(Patient.sCurrentPatient.dob));

        // Calendar months are zero-based, and monthOfYear is used directly as the month spinner's
        // position. For example, picking 15 March 1990 gives monthOfYear 2, spinner position 2,
        // day text "15" and year text "1990". Setting the day and year text also fires
        // FieldWatcher, which validates the date.
        final DatePickerDialog.OnDateSetListener dob = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Patient.sCurrentPatient.setDobMonth(Patient.Month.formatMonth(monthOfYear));
                monthSpinner.setSelection(monthOfYear);
                dobDayInput.setText(String.valueOf(dayOfMonth));
                dobYearInput.setText(String.valueOf(year));
                updateDobFromCalendar();
            }
        };

        // copy the calendar date into the patient's date of birth fields
        if (hasPatient) {
            // Overwrites the patient's dob parts with the calendar date, then rewrites the day and
            // year text. Because pristine is already false by now, the year change runs
            // validateDob.
            Patient.sCurrentPatient.setDobYear(String.valueOf(calendar.get(Calendar.YEAR)));
            // The +1 turns the zero-based Calendar month into a one-based string. For example,
            // MONTH 2 becomes "3".
            Patient.sCurrentPatient.setDobMonth(String.valueOf(calendar.get(Calendar.MONTH) + 1));
            Patient.sCurrentPatient.setDobDay(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

            dobDayInput.setText(Patient.sCurrentPatient.getDobDay());
            dobYearInput.setText(Patient.sCurrentPatient.getDobYear());
        }

        // Tapping the date text opens a picker preset to the calendar's current date.
        dobValue.setOnClickListener((View v) -> {
            showDatePicker(dob, v);
        });

        ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(context,
                R.array.size, R.layout.spinner_item);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        if (!TextUtils.isEmpty(Patient.sCurrentPatient.size)) {
            // Maps the stored size label back to its spinner position.
            sizeSpinner.setSelection(Patient.Size.indexOfLabel(Patient.sCurrentPatient.size));
        }
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Patient.sCurrentPatient.size = Patient.Size.labelAt(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(context,
                R.array.month, R.layout.spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthAdapter);
        if (!TextUtils.isEmpty(Patient.sCurrentPatient.getDobMonth())) {
            // Preselects the month from the patient's stored month string via parseMonthIndex.
            monthSpinner.setSelection(Patient.Month.parseMonthIndex(Patient.sCurrentPatient.getDobMonth()));
        }
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the month in the same format the date picker uses, and clears any date
                // error shown earlier.
                Patient.sCurrentPatient.setDobMonth(Patient.Month.formatMonth(position));
                dobError.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void showDatePicker(DatePickerDialog.OnDateSetListener dobListener, View view)
    {
        // The picker opens at the calendar's year, month and day. The chosen date is delivered to
        // dobListener.
        DatePickerDialog dialog = new DatePickerDialog(context, dobListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void onCloseClicked(View v)
    {
        dismiss();
    }

    /**
     * Returns true only for the duration item, which tells the toolbar that the click was
     * consumed. It launches the long-term record activity with the configuration and the patient,
     * using the default patient when none is set. It then dismisses the dialog and records the
     * patient in history.
     */
    private boolean onDurationMenuClicked(MenuItem item)
    {
        boolean locked = false;

        if (item.getItemId() == R.id.action_duration) {
            Intent i = new Intent(context, SummaryLongTermRecordActivity.class);
            i.putExtra("configuration.result", configuration);
            i.putExtra(
                    "current_patient_info",
                    Patient.sCurrentPatient == null ? Patient.getDefaultPatient() : Patient.sCurrentPatient);
            startActivity(i);
            dismiss();

            patientRepository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT,
                    Patient.sCurrentPatient.getDisplayKey(),
                    Patient.sCurrentPatient.getSearchKey());
            locked = true;
        }

        return locked;
    }

    /**
     * Forces the keyboard visible only if the view actually takes focus. onDismiss hides it again.
     */
    private void focusWithKeyboard(View view)
    {
        if (view.requestFocus()) {
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * All four validators run before the results are combined, so every failing field shows its
     * error at once instead of stopping at the first one. Since each failing text field requests
     * focus in order, focus ends on the last failing field among MRN, first name and last name.
     */
    private boolean validateAll()
    {
        boolean mrn = validateMrn();
        boolean first = validateFirstName();
        boolean last = validateLastName();
        boolean dob = validateDob();

        return mrn && first && last && dob;
    }

    /**
     * Shows the calendar date in the display format and re-checks the day and year inputs.
     */
    private void updateDobFromCalendar()
    {
        dobValue.setText(AppUtils.formatDate(calendar.getTime()));
        validateDob();
    }

    /**
     * Day and year must both be non-empty. The day is parsed as an int and padded, so "7" is
     * stored as DateUtils.twoDigits(7). An empty result from setDob is the signal for an invalid
     * date.
     */
    private boolean validateDob()
    {
        if (TextUtils.isEmpty(dobDayInput.getText()) || TextUtils.isEmpty(dobYearInput.getText())) {
            dobError.setVisibility(View.VISIBLE);
            return false;
        }

        int day = Integer.parseInt(dobDayInput.getText().toString());
        // Writes the padded day and the year into the shared patient before the result is known,
        // so the patient holds these parts even when the date is then rejected.
        Patient.sCurrentPatient.setDobDay(DateUtils.twoDigits(day));
        Patient.sCurrentPatient.setDobYear(dobYearInput.getText().toString());
        Patient.sCurrentPatient.setDob();
        if (TextUtils.isEmpty(Patient.sCurrentPatient.getDob())) {
            dobError.setVisibility(View.VISIBLE);
            return false;
        }

        dobError.setVisibility(View.INVISIBLE);
        return true;
    }

    private boolean validateFirstName()
    {
        return validateField(firstNameInput, firstNameLayout,
                R.string.error_invalid_first_name);
    }

    private boolean validateLastName()
    {
        return validateField(lastNameInput, lastNameLayout,
                R.string.error_invalid_last_name);
    }

    private boolean validateMrn()
    {
        return validateField(mrnInput, mrnLayout, R.string.error_invalid_mrn);
    }

    /**
     * A value that AppUtils.isTrimmed rejects puts the message on the layout and moves focus and
     * the keyboard to the field. On success, setErrorEnabled(false) removes any earlier error.
     */
    private boolean validateField(TextView field, TextInputLayout layout, int message)
    {
        if (!AppUtils.isTrimmed(field.getText().toString())) {
            layout.setError(getString(message));
            focusWithKeyboard(field);
            return false;
        }

        layout.setErrorEnabled(false);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        // Flags come from the arguments rather than the fields, so an instance rebuilt through the
        // no-arg constructor behaves the same as the original.
        hasPatient = requireArguments().getBoolean("hasPatient");
        readOnly = requireArguments().getBoolean("readOnly");

        context = getContext();
        activity = getActivity();
        // Each fragment creates its own repository, which onDismiss releases.
        patientRepository = new LocalPatientRepository(context);

        layoutMode = new SessionManager(context).getDobMode();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_new_patient, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        boolean isLargeScreen = getResources().getBoolean(R.bool.large_layout);
        // The long-term recording menu appears only when the current patient already has an id,
        // the layout is large, and the permission check passes.
        if (Patient.sCurrentPatient.id != null && isLargeScreen && AppUtils.hasLongTermRecordingPermission(requireContext())) {
            toolbar.inflateMenu(R.menu.ltr_menu);
        }
        actionButtons = view.findViewById(R.id.action_buttons);
        recordButton = view.findViewById(R.id.btn_record);
        recordButton.setOnClickListener((View v) -> {
            onRecordClicked(v);
        });

        mrnInput = view.findViewById(R.id.mrn_value);
        firstNameInput = view.findViewById(R.id.first_name_value);
        lastNameInput = view.findViewById(R.id.last_name_value);
        genderSpinner = view.findViewById(R.id.gender_value);
        dobValue = view.findViewById(R.id.dob_value);
        dobError = view.findViewById(R.id.dob_error);
        dobNotAvailable = view.findViewById(R.id.dob_na);
        dobDayLayout = view.findViewById(R.id.layout_dob_day);
        dobYearLayout = view.findViewById(R.id.layout_dob_year);
        dobMonthLayout = view.findViewById(R.id.layout_dob_month);
        sizeSpinner = view.findViewById(R.id.electrode_size_value);
        monthSpinner = view.findViewById(R.id.dob_month);

        dobDayInput = view.findViewById(R.id.dob_day);

        dobYearInput = view.findViewById(R.id.dob_year);
        mrnLayout = view.findViewById(R.id.mrn_input_layout);
        firstNameLayout = view.findViewById(R.id.first_name_input_layout);
        lastNameLayout = view.findViewById(R.id.last_name_input_layout);

        // A watcher is attached to each text input, so edits re-validate the matching field once
        // the form is no longer pristine.
        mrnInput.addTextChangedListener(new FieldWatcher(mrnInput));
        firstNameInput.addTextChangedListener(new FieldWatcher(firstNameInput));
        lastNameInput.addTextChangedListener(new FieldWatcher(lastNameInput));
        dobDayInput.addTextChangedListener(new FieldWatcher(dobDayInput));
        dobYearInput.addTextChangedListener(new FieldWatcher(dobYearInput));

        progressBar = view.findViewById(R.id.loading_progress_bar);

        // TYPE_NULL stops the keyboard from editing the text fields, and the layouts and spinners
        // are disabled. Hiding the action buttons removes the record button.
        if (readOnly) {
            actionButtons.setVisibility(View.GONE);
            mrnInput.setInputType(InputType.TYPE_NULL);
            mrnLayout.setEnabled(false);
            firstNameInput.setInputType(InputType.TYPE_NULL);
            firstNameLayout.setEnabled(false);
            lastNameInput.setInputType(InputType.TYPE_NULL);
            lastNameLayout.setEnabled(false);
            dobDayInput.setInputType(InputType.TYPE_NULL);
            dobYearInput.setInputType(InputType.TYPE_NULL);
            monthSpinner.setEnabled(false);
            sizeSpinner.setEnabled(false);
            genderSpinner.setEnabled(false);
        }

        // These casts assume that the three date containers sit in a LinearLayout, because the
        // modes below change their weights.
        LinearLayout.LayoutParams yearParams = (LinearLayout.LayoutParams) dobYearLayout.getLayoutParams();
        LinearLayout.LayoutParams dayParams = (LinearLayout.LayoutParams) dobDayLayout.getLayoutParams();
        LinearLayout.LayoutParams monthParams = (LinearLayout.LayoutParams) dobMonthLayout.getLayoutParams();

        // hide unused input controls
        switch (layoutMode) {
            // Year and month mode hides the day. The month gets weight 1.3 against the year's 1,
            // so it takes about 57% of the row (1.3 out of 2.3).
            case User.DOB_SETTINGS_YM:
                dobNotAvailable.setVisibility(View.GONE);
                monthSpinner.setVisibility(View.VISIBLE);
                dobDayLayout.setVisibility(View.INVISIBLE);
                dobYearLayout.setVisibility(View.VISIBLE);

                yearParams.weight = 1;
                dobYearLayout.setLayoutParams(yearParams);
                dayParams.weight = 0;
                dobDayLayout.setLayoutParams(dayParams);
                monthParams.weight = (float) 1.3;
                dobMonthLayout.setLayoutParams(monthParams);
                break;
            // Year-only mode gives the whole row to the year by setting the day and month weights
            // to 0.
            case User.DOB_SETTINGS_Y:
                dobNotAvailable.setVisibility(View.GONE);
                monthSpinner.setVisibility(View.INVISIBLE);
                dobDayLayout.setVisibility(View.INVISIBLE);
                dobYearLayout.setVisibility(View.VISIBLE);

                yearParams.weight = 1;
                dobYearLayout.setLayoutParams(yearParams);
                dayParams.weight = 0;
                dobDayLayout.setLayoutParams(dayParams);
                monthParams.weight = 0;
                dobMonthLayout.setLayoutParams(monthParams);
                break;
            // In this mode no date control is visible, so a fixed year is stored to keep the date
            // complete.
            case User.DOB_SETTINGS_NA:
                dobNotAvailable.setVisibility(View.VISIBLE);
                monthSpinner.setVisibility(View.INVISIBLE);
                dobDayLayout.setVisibility(View.INVISIBLE);
                dobYearLayout.setVisibility(View.INVISIBLE);

                // placeholder year when the date of birth is unavailable
                Patient.sCurrentPatient.setDobYear("1970");
                break;
            // Full date mode shows every control and returns early, which skips the day reset
            // below and keeps the user's day.
            default:
                dobNotAvailable.setVisibility(View.GONE);
                monthSpinner.setVisibility(View.VISIBLE);
                dobDayLayout.setVisibility(View.VISIBLE);
                dobYearLayout.setVisibility(View.VISIBLE);
                return view;
        }

        // Reached only in the three reduced modes. The hidden day is fixed at "01" so that setDob
        // still gets a complete date. For example, year and month mode with March 1990 stores day
        // "01".
        Patient.sCurrentPatient.setDobDay("01");

        return view;
    }

    @Override
    public void onStart()
    {
        // The window is stretched in onStart because the dialog's window exists by then. Making
        // both dimensions MATCH_PARENT gives the full-screen look.
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The navigation icon closes the dialog, and menu clicks go to onDurationMenuClicked.
        toolbar.setNavigationOnClickListener((View v) -> {
            onCloseClicked(v);
        });
        toolbar.setOnMenuItemClickListener(item -> {
            return onDurationMenuClicked(item);
        });

        // Fields are filled before the receiver is registered. RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from inside the app.
        populateFields();
        // registered once per view, unregistered in onDestroyView
        ContextCompat.registerReceiver(context, patientReceiver, AppUtils.createPatientChangeFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log2.verbose(TAG, "onResume");
    }

    /**
     * Validation runs first, so an invalid form never disables the button. Disabling the clicked
     * view blocks a second submit until the receiver re-enables recordButton. The repository
     * reports the outcome asynchronously through the broadcast handled below.
     */
    public void onRecordClicked(View v)
    {
        if (!validateAll()) {
            return;
        }

        if (v.isEnabled()) {
            v.setEnabled(false);
            // create new patient or update existing patient
            if (v.getId() == R.id.btn_record) {
                recordRequested = true;
            }

            // Input text is copied into the patient only when the network is available or the
            // patient has no id yet. For example, an existing patient edited offline keeps their
            // previous MRN and names, but still carries the date parts set by validateDob.
            if (NetworkUtils.isNetworkAvailable(context) ||
                TextUtils.isEmpty(Patient.sCurrentPatient.getId())) {
                Patient.sCurrentPatient.mrn = mrnInput.getText().toString();
                Patient.sCurrentPatient.first_name = firstNameInput.getText().toString();
                Patient.sCurrentPatient.last_name = lastNameInput.getText().toString();
                Patient.sCurrentPatient.name = Patient.sCurrentPatient.getName();
                Patient.sCurrentPatient.setDob();
            }

            progressBar.setVisibility(View.VISIBLE);
            patientRepository.savePatient(Patient.sCurrentPatient);
        }
    }

    private final BroadcastReceiver patientReceiver = new BroadcastReceiver()
    {
        // Shows a titled error dialog with a single OK button. The dialog itself stays open so the
        // user can change the key.
        private void showDuplicateKeyError()
        {
            DialogUtils.createTitledDialogRes(NewPatientFragment.this.getActivity(),
                    R.string.error_duplicate_key,
                    R.string.error_duplicate_key_title,
                    (DialogInterface d, int i) -> {
                        dismissDialog(d, i);
                    },
                    R.string.ok);
        }

        private void dismissDialog(DialogInterface d, int i)
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            Log2.verbose(TAG, "patient action:"+action);

            // Only the created and updated actions are handled. Any other broadcast matched by the
            // filter is logged and ignored.
            if ("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED".equals(action) ||
                "com.brilerio.qtecg.file.ACTION_PATIENT_UPDATED".equals(action))  {
                progressBar.setVisibility(View.GONE);
                recordButton.setEnabled(true);

                String patientID = intent.getStringExtra("PATIENT_KEY");
                boolean duplicateID = intent.getBooleanExtra("DUPLICATE_PATIENT_KEY", false);
                // The status comes from the creation extra, then the update extra, and defaults to
                // true. A broadcast with neither extra therefore counts as success.
                boolean patientCreated = intent.getBooleanExtra("PATIENT_CREATION_STATUS",
                        intent.getBooleanExtra("PATIENT_UPDATE_STATUS", true));

                // Only a failed save with the duplicate flag set stops here. In that case the
                // error dialog appears and this dialog stays open for correction.
                if (!patientCreated && duplicateID) {
                    NewPatientFragment.this.getActivity().runOnUiThread(() -> {
                        showDuplicateKeyError();
                    });
                    return;
                }

                // Adopts the id from the broadcast when one is supplied, so later saves update
                // this patient instead of creating another.
                if (!TextUtils.isEmpty(patientID)) {
                    Patient.sCurrentPatient.setId(patientID);
                }
                // Only a successful save is cached. A failure without the duplicate flag still
                // continues below.
                if (patientCreated)
                    patientRepository.cachePatient(Patient.sCurrentPatient);
                // A failed save still opens the summary when recording was requested. Only the
                // history entry is skipped.
                if (recordRequested) {
                    if (patientCreated)
                        patientRepository.saveHistory(HistoryObject.TYPE_HISTORY_PATIENT,
                                Patient.sCurrentPatient.getDisplayKey(),
                                Patient.sCurrentPatient.getSearchKey());

                    Intent i = new Intent(NewPatientFragment.this.context, SummaryActivity.class);

                    i.putExtra("configuration.result", configuration);
                    i.putExtra(
                            "current_patient_info",
                            Patient.sCurrentPatient == null ?
                                    Patient.getDefaultPatient() :
                                    Patient.sCurrentPatient);
                    NewPatientFragment.this.startActivity(i);
                }

                // Every handled outcome except a duplicate key closes the dialog.
                NewPatientFragment.this.dismiss();
            }
        }
    };


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Hiding the keyboard undoes the always-visible soft input mode that focusWithKeyboard may
        // have set.
        super.onDismiss(dialog);
        // Releasing the repository here means any later saveHistory or savePatient call on it comes
        // after release.
        AppUtils.hideKeyboard(this.getActivity());

        patientRepository.release();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        Log2.verbose(TAG, "onDestroyView");

        // Pairs with the registration in onViewCreated. A view that is created again registers the
        // receiver again, so each registration is removed exactly once here.
        context.unregisterReceiver(patientReceiver);
    }

    /**
     * One watcher per input. The ID of the stored view picks which validator runs after each edit.
     */
    private class FieldWatcher implements TextWatcher
    {
        private View view;

        private FieldWatcher(View field)
        {
            this.view = field;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // skip validation while the fields are being filled in initially
            if (pristine) {
                // While pristine, edits to the names, MRN and day are ignored, and the first year
                // edit only clears the flag without validating.
                switch (view.getId()) {
                    case R.id.dob_day:
                    case R.id.first_name_value:
                    case R.id.last_name_value:
                    case R.id.mrn_value:
                        return;
                    case R.id.dob_year:
                        pristine = false;
                        return;
                }
            }

            // After the pristine phase, each text field runs its own validator. Day and year edits
            // both re-check the whole date through validateDob.
            switch (view.getId()) {
                case R.id.mrn_value:
                    if (!pristine) {
                        validateMrn();
                    }
                    break;
                case R.id.first_name_value:
                    if (!pristine) {
                        validateFirstName();
                    }
                    break;
                case R.id.last_name_value:
                    if (!pristine) {
                        validateLastName();
                    }
                    break;
                case R.id.dob_month:
                case R.id.dob_day:
                case R.id.dob_year:
                    validateDob();
                    break;
            }
        }
    }
}
