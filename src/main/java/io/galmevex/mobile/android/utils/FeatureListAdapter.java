/*
 * Shows a list of Feature objects in a RecyclerView. onCreateViewHolder inflates a feature_row
 * layout into a holder that looks up its name, description and image views once. onBindViewHolder
 * then fills those views from the Feature at the given position. The list is stored by reference,
 * so getItemCount and binding always read its current contents.
 */
package io.galmevex.mobile.android.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.galmevex.mobile.android.R;
import io.galmevex.mobile.android.models.Feature;

import java.util.List;

public class FeatureListAdapter extends RecyclerView.Adapter<FeatureListAdapter.MyViewHolder> {

    private List<Feature> mFeatureList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView feature_name;
        public TextView feature_description;
        public ImageView feature_image;

        public MyViewHolder(View view) {
            super(view);
            feature_name = view.findViewById(R.id.feature_name);
            feature_description = view.findViewById(R.id.feature_description);
            feature_image = view.findViewById(R.id.feature_image);
        }
    }

    public FeatureListAdapter(List<Feature> featureList) {
        this.mFeatureList = featureList;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Throws IndexOutOfBoundsException if position is outside the list, so the count reported
        // by getItemCount must match the list.
        Feature feature = mFeatureList.get(position);
        holder.feature_name.setText(feature.getName());
        holder.feature_description.setText(feature.getDescription());
        // The icon value is used as a drawable resource id.
        holder.feature_image.setImageResource(feature.getIcon());
    }

    @Override
    public int getItemCount() {
        return mFeatureList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row use the parent's layout params while
        // RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feature_row, parent, false);

        return new MyViewHolder(itemView);
    }
}
