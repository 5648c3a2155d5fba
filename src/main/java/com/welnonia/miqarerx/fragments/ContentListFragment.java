/*
 * Generic list screen: a subclass supplies the adapter, the way a model collection C is pushed
 * into it, and a plural label, while this class inflates the layout, wires swipe-to-refresh and
 * item clicks, and switches between the list and an empty-state text. The host activity must
 * implement Listener, which receives refresh requests and the chosen model M. Data arrives through
 * setModels, which has an effect only after onCreateView has created the adapter and views.
 */
package com.welnonia.miqarerx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.MedReviewListAdapter;
import com.welnonia.miqarerx.adapters.NamedAdapter;

public abstract class ContentListFragment<M, C, A extends BaseAdapter>
        extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listContent;
    private TextView textNoItems;

    private Listener<M> listener;
    private A adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener fails here at attach time rather than later on
        // the first click or refresh.
        if (context instanceof Listener) {
            listener = (Listener<M>) context;
        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implements "
                    + Listener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = createAdapter();

        View view;
        // A NamedAdapter gets the facility layout and every other adapter the generic one; both
        // layouts must contain the swipe container, list and no-items text ids looked up below, or
        // the casts and calls that follow fail.
        if (adapter instanceof NamedAdapter) {//todo create own solution!!!
            view = inflater.inflate(R.layout.fragment_facility_list, null);
        } else {
            view = inflater.inflate(R.layout.fragment_content_list, null);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_content);
        swipeRefreshLayout.setOnRefreshListener(this);
        listContent = (ListView) view.findViewById(R.id.list_content);
        textNoItems = (TextView) view.findViewById(R.id.text_content_no_items);
        textNoItems.setVisibility(View.GONE);
        listContent.setAdapter(adapter);
        listContent.setOnItemClickListener(this);

        return view;
    }

    /**
     * Can run before onCreateView, in which case adapter is still null and nothing is set.
     */
    public final void setModels(C models) {
        if (adapter != null) {
            setModels(adapter, models);

            // An empty adapter hides the list and shows the label, e.g. with modelsName
            // "facilities" the text reads "You have no facilities".
            if (adapter.getCount() == 0) {
                listContent.setVisibility(View.GONE);
                textNoItems.setVisibility(View.VISIBLE);
                textNoItems.setText("You have no " + modelsName());
            } else {
                listContent.setVisibility(View.VISIBLE);
                textNoItems.setVisibility(View.GONE);
            }
        }
    }

    public void showRefreshing(boolean value) {
        swipeRefreshLayout.setRefreshing(value);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Med review rows wrap their model, so the MedReview is unwrapped before reaching the
        // listener; header rows ignore clicks; any other item is passed on as the model itself.
        if (adapter.getItem(position) instanceof MedReviewListAdapter.ListItem) {
            listener.onModelChoose((M) ((MedReviewListAdapter.ListItem) adapter.getItem(position)).getMedReview());
        } else if (!(adapter.getItem(position) instanceof MedReviewListAdapter.Header)) {
            listener.onModelChoose((M) adapter.getItem(position));
        }
    }

    @Override
    public void onRefresh() {
        // The swipe only forwards to the host; the spinner keeps turning until the host calls
        // showRefreshing(false).
        listener.onModelsRefresh();
    }

    protected abstract void setModels(A adapter, C models);

    protected abstract A createAdapter();

    protected abstract String modelsName();

    public interface Listener<M> {

        void onModelsRefresh();

        void onModelChoose(M model);
    }
}
