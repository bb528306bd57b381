/*
 * Feeds an expandable list of safety areas, with one group per classification name and one child
 * per area, both in natural string order through nested TreeMaps. updateAreasData rebuilds the
 * maps from scratch and then tells the list to refresh. Group and child positions are turned into
 * keys by walking the sorted key sets, so each lookup costs time linear in the position. Tapping a
 * child's name passes the area to the activity through a weak reference.
 */
package com.raltatix.solo.android.planning;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.TreeMap;

public class SafetyAreaAdapter extends BaseExpandableListAdapter {

    /**
     * Outer key is the classification name, inner key the area name; two areas with the same name
     * in one class keep only the last one added.
     */
    private final TreeMap<String, TreeMap<String ,SafetyArea>> sortedMap = new TreeMap<>();
    private final LayoutInflater inflater;
    /**
     * Weak, so the adapter does not keep the activity alive; taps after it is collected are
     * dropped.
     */
    private final WeakReference<PlanningMapActivity> activityRef;

    public SafetyAreaAdapter(PlanningMapActivity planningActivity) {
        inflater = planningActivity.getLayoutInflater();
        activityRef = new WeakReference<>(planningActivity);
    }

    /**
     * Areas without a classification are left out. Example: areas named B and A of class X and C
     * of class W give groups W then X, with X's children ordered A, B.
     */
    void updateAreasData(Collection<SafetyArea> areasData){
        sortedMap.clear();

        for(SafetyArea area: areasData){
            final SafetyZoneClassification classification = area.getClassification();
            if(classification == null)
                continue;

            final String areaType = classification.getName();
            TreeMap<String, SafetyArea> typedAreas = sortedMap.get(areaType);
            if(typedAreas == null){
                typedAreas = new TreeMap<>();
                sortedMap.put(areaType, typedAreas);
            }

            typedAreas.put(area.getName(), area);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return sortedMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final TreeMap<String, SafetyArea> subMap = sortedMap.get(getGroup(groupPosition));
        return subMap == null ? 0 : subMap.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the key at that sorted position, or null when the position is out of range.
        int index = 0;
        for (String type : sortedMap.keySet()) {
            if (index == groupPosition)
                return type;

            ++index;
        }

        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        final TreeMap<String, SafetyArea> subMap = sortedMap.get(getGroup(groupPosition));
        if(subMap != null){
            int index = 0;
            for(SafetyArea area: subMap.values()){
                if(index == childPosition)
                    return area;

                ++index;
            }
        }

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        final String classification = (String) getGroup(groupPosition);
        // The id comes from the classification name, so a group keeps its id across rebuilds, as
        // hasStableIds promises.
        return classification == null ? 0 : classification.hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        final SafetyArea area = (SafetyArea) getChild(groupPosition, childPosition);
        // Likewise derived from the area id, so it survives rebuilds.
        return area == null ? 0 : area.getId().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String classification = (String) getGroup(groupPosition);

        if(convertView == null){
            convertView = inflater.inflate(R.layout.list_group_item_safety_area, parent, false);
        }

        final TextView type = (TextView) convertView.findViewById(R.id.safety_area_classification);
        type.setText(classification);

        View shadowView = convertView.findViewById(R.id.expanded_bottom_shadow);
        shadowView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final SafetyArea area = (SafetyArea) getChild(groupPosition, childPosition);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_child_item_safety_area, parent, false);
        }

        final TextView areaName = (TextView) convertView.findViewById(R.id.safety_area_details);
        areaName.setText(area.getName());
        // Set on every bind, because a recycled view may have shown a different area before.
        areaName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PlanningMapActivity activity = activityRef.get();
                if(activity != null){
                    activity.onAreaClicked(area);
                }
            }
        });

        View shadowView = convertView.findViewById(R.id.last_top_shadow);
        // Only the last child of a group shows its shadow.
        shadowView.setVisibility(isLastChild ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
