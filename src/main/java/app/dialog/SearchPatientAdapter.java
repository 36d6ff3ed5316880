/*
 * Shows search suggestions, each a HistoryObject, as rows with an icon, display text and search
 * key, and hands a tapped row back to the SearchableActivity. The item list and context are static
 * fields, shared by every instance and by the static view holder. Binding stores each item's type
 * as the row layout's tag. The click handler reads that tag together with the bound name and key
 * text, so a selection is rebuilt from the views and not from the list.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Log2;

import com.brilerio.qtecg.SearchableActivity;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.profile.HistoryObject;

import java.util.ArrayList;
import java.util.List;

public class SearchPatientAdapter extends RecyclerView.Adapter<SearchPatientAdapter.SearchPatientViewHolder> {
    /**
     * Static and shared by every adapter instance; it is cleared and refilled, never reassigned.
     */
    private static List<HistoryObject> items = new ArrayList<HistoryObject>();
    private static Context context;

    static int selectedPosition = 0;

    public SearchPatientAdapter(List<HistoryObject> items, Context context, boolean showOneBpmKey) {
        // Unlike setItems, this copies the items without a null check, so the list passed here
        // must not be null.
        this.items.clear();
        this.items.addAll(items);
        this.context = context;
    }

    /**
     * Replaces the contents and redraws all rows; null or empty input leaves zero items.
     */
    public void setItems(List<HistoryObject> items) {
        this.items.clear();
        if(items!=null && items.size()>0) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(SearchPatientViewHolder holder, final int position) {
        Log2.verbose("SearchPatientAdapter", "Element " + position + " set.current selected:"+selectedPosition);

        if (holder.getIconView() != null) {
            // Saved search words (TYPE_HISTORY_WORDS) get the search icon; any other type gets the
            // patient-list icon.
            holder.getIconView().setBackgroundResource(items.get(position).getType()==HistoryObject.TYPE_HISTORY_WORDS?
                    R.drawable.ic_search:
                    R.mipmap.ic_patientlist);

        }
        if (holder.getNameView() != null) {
            holder.getNameView().setText(items.get(position).getDisplayKey());
        }

        if (holder.getLayout() != null) {
            // The type is kept as a boxed Integer tag, and the click handler casts it back with
            // (Integer), so it must be set before a tap.
            holder.getLayout().setTag(items.get(position).getType());
        }

        if (holder.getKeyView() != null) {
            // The key text bound here is what handleSelection later receives as its third
            // argument.
            holder.getKeyView().setText(items.get(position).getSearchKey());
        }

    }

    @Override
    public SearchPatientViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.patient_list_item, parent, false);
        return new SearchPatientViewHolder(view);
    }

    public static class SearchPatientViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView iconView;
        private final TextView keyView;
        private final RelativeLayout layout;

        public SearchPatientViewHolder(View itemView) {
            super(itemView);

            // Taps on the row itself are only logged; the layout listener below performs the
            // selection.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log2.verbose("SearchPatientAdapter", "Element " + getLayoutPosition() + " clicked.");
                }
            });

            iconView = itemView.findViewById(R.id.patient_icon);

            nameView = itemView.findViewById(R.id.patient_name);
            keyView = itemView.findViewById(R.id.search_key);

            layout = itemView.findViewById(R.id.patient_list_layout);
            // The selection uses the layout's tag and the text currently shown in nameView and
            // keyView, so it reflects whatever onBindViewHolder last wrote to this holder.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log2.verbose("SearchPatientAdapter", "Layout Element " + getAdapterPosition() + " clicked.");
                    ((SearchableActivity) context).handleSelection((Integer)layout.getTag(),
                            nameView.getText().toString(),
                            keyView.getText().toString());
                }
            });
        }
        public TextView getNameView() {
            return nameView;
        }

        public RelativeLayout getLayout() {
            return layout;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getKeyView() {
            return keyView;
        }
    }
}
