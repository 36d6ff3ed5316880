package app.base;

import androidx.fragment.app.DialogFragment;

/**
 * The base class of the app's dialog fragments.
 */
public class BaseDialogFragment extends DialogFragment {
}
