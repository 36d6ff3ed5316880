/*
 * Binds a list of Patient records into recent-patient cards in a RecyclerView and sends card taps
 * back to the hosting MainActivity. The patient list and the context are static, so every adapter
 * instance and every view holder shares them. The constructor and setPatients replace the list's
 * contents in place, and the static holder reads that list by adapter position when a card or its
 * record button is tapped. The context passed in must be a MainActivity for those two taps to
 * work, because the handlers cast it.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Log2;

import com.brilerio.qtecg.MainActivity;
import com.brilerio.qtecg.PeriodicRecordingSettingsActivity;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.Patient;

import java.util.ArrayList;
import java.util.List;

public class RecentPatientsAdapter extends RecyclerView.Adapter<RecentPatientsAdapter.RecentPatientViewHolder> {
    /**
     * Static and shared by all instances; it is cleared and refilled rather than reassigned, so
     * the holders' click handlers read the current contents.
     */
    private static List<Patient> patients = new ArrayList<>();

    /**
     * Static so the static view holder's handlers can reach it; each new adapter overwrites it
     * with its own context.
     */
    private static Context context;

    static int selectedPosition = 0;

    public RecentPatientsAdapter(List<Patient> items, Context context) {
        // Clears first so a new adapter does not append to entries left by an earlier instance; a
        // null list gives an empty adapter.
        patients.clear();
        if (items != null) {
            patients.addAll(items);
        }
        this.context = context;
    }

    @Override
    public RecentPatientViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.recent_patient_list_item, parent, false);
        return new RecentPatientViewHolder(view);
    }

    /**
     * Replaces the contents and redraws all rows; null or empty input leaves the list empty, so
     * setPatients(null) gives a getItemCount() of 0.
     */
    public void setPatients(List<Patient> items) {
        patients.clear();
        if (items != null && items.size() > 0) {
            patients.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int size = (patients == null ? 0 : patients.size());
        Log2.verbose("RecentPatientsAdapter", "size: " + size);
        return size;
    }

    @Override
    public void onBindViewHolder(RecentPatientViewHolder holder, final int position) {
        Log2.verbose("RecentPatientsAdapter", "Element " + position + " set.current selected:" + selectedPosition);

        final Patient mPatient = patients.get(position);
        if (holder.getMrnView() != null) {
            holder.getMrnView().setText(mPatient.getMrn());
        }

        if (holder.getNameView() != null) {
            holder.getNameView().setText(mPatient.getRecentPatientName());
        }

        if (holder.getItemCard() != null) {
            // The search key is stored as the view tag of both the card and the record button, so
            // code reading the tag can identify the patient without using the position.
            holder.getItemCard().setTag(mPatient.getSearchKey());
        }

        if (holder.getRecordButton() != null) {
            holder.getRecordButton().setTag(mPatient.getSearchKey());
        }

        if (holder.getPrButton() != null) {
            // Only the last row shows this button. With 4 patients, position 3 is VISIBLE and
            // positions 0 to 2 are INVISIBLE, which still keeps their layout space.
            int lastIndex = getItemCount() - 1;
            holder.getPrButton().setVisibility(position == lastIndex ? View.VISIBLE : View.INVISIBLE);
        }
    }


    public static class RecentPatientViewHolder extends RecyclerView.ViewHolder {
        private final TextView mrnView;
        private final TextView nameView;
        private final CardView itemCard;
        private final CardView prButton;
        private final CardView recordButton;

        public RecentPatientViewHolder(View itemView) {
            super(itemView);

            // Taps on the row itself are only logged; selection happens through the card and
            // button listeners below.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log2.verbose("RecentPatientsAdapter", "Element " + getLayoutPosition() + " clicked.");
                }
            });

            mrnView = itemView.findViewById(R.id.patient_mrn);
            nameView = itemView.findViewById(R.id.patient_name);

            itemCard = itemView.findViewById(R.id.recent_patient_item);
            // A card tap selects the patient at this holder's current adapter position in the
            // shared static list.
            itemCard.setOnClickListener(this::onItemClick);

            recordButton = itemView.findViewById(R.id.record_action_button);
            // The record button opens the summary for the patient at this holder's adapter
            // position.
            recordButton.setOnClickListener(this::onRecordClick);

            prButton = itemView.findViewById(R.id.pr_action_button);
            // The layout may lack this button, so the listener is only attached when the view is
            // found; onPrClick can be static because it uses only the static context.
            if (prButton != null) {
                prButton.setOnClickListener(RecentPatientViewHolder::onPrClick);
            }
        }

        /**
         * Casts the shared context to MainActivity and passes it the patient at this holder's
         * adapter position.
         */
        private void onItemClick(View view) {
            Log2.verbose("RecentPatientsAdapter", "Layout Element " + getAdapterPosition() + " clicked.");
            ((MainActivity) context).selectPatient(patients.get(getAdapterPosition()));
        }

        private void onRecordClick(View view) {
            Log2.verbose("RecentPatientsAdapter", "Layout Element " + getAdapterPosition() + " clicked.");
            ((MainActivity) context).openPatientSummary(patients.get(getAdapterPosition()));
        }

        private static void onPrClick(View view) {
            final Intent intent = new Intent(context, PeriodicRecordingSettingsActivity.class);
            context.startActivity(intent);
        }

        public CardView getItemCard() {
            return itemCard;
        }

        public TextView getMrnView() {
            return mrnView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public CardView getPrButton() {
            return prButton;
        }

        public CardView getRecordButton() {
            return recordButton;
        }
    }
}
