/*
 * Shows the recorded sessions in a swipeable list and reports taps and removals to a listener. The
 * flow runs in order: `onActivityCreated` reads the optional `session_id` argument and resolves
 * the listener; it then builds the RecyclerView, swipe helper and adapter, and only then observes
 * the view model and starts a load. Each list the view model posts replaces `list_items` and is
 * submitted to the adapter. A swipe hides the row at once and opens a bottom sheet. Cancel puts
 * the row back; delete, or dismissing the sheet any other way, removes the session from the
 * database, which triggers a reload.
 */
package com.galsavel.myflight.Views.Recorded.List;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galsavel.myflight.Components.Adapters.Models.SessionItem;
import com.galsavel.myflight.Components.Adapters.SessionAdapter;
import com.galsavel.myflight.R;

import java.util.ArrayList;

public class ListFragment extends Fragment {

    // CONST
    private final String TAG = "ListFragment";
    private ListViewModel viewModel;
    private RecyclerView rv_session;
    private ItemTouchHelper.SimpleCallback swipeCallback;
    private SessionAdapter rv_session_adapter;
    private ArrayList<SessionItem> list_items = new ArrayList<>();
    private String selected_session_id;
    private SelectedFlightEvent events;

    /**
     * The listener is passed in the constructor; a fragment rebuilt by the system through the
     * no-argument path reports to its parent, the screen that created it.
     */
    public ListFragment(SelectedFlightEvent event) {
        events = event;
    }

    public ListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recorded_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be created with an arguments bundle, because `containsKey` is called
        // on it without a null check. The `session_id` key inside it is optional.
        Bundle arguments = this.getArguments();
        if (arguments.containsKey("session_id")) {
            this.selected_session_id = arguments.getString("session_id");
        }
        // Without a constructor listener, the parent fragment must implement
        // `SelectedFlightEvent`, or this cast throws `ClassCastException`.
        if (events == null) events = (SelectedFlightEvent) getParentFragment();

        // `initComponents` must run before `initViewModel`, because the observer's callback uses
        // `rv_session_adapter`, which `setupAdapter` creates.
        initComponents();
        initViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initComponents() {
        // `getView` is non-null here because `onCreateView` has already returned the inflated
        // layout.
        this.rv_session = getView().findViewById(R.id.rv_session);

        // Zero drag directions disables drag-and-drop, and `onMove` returns false, so only left or
        // right swipes act on rows.
        this.swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                String session_id = rv_session_adapter.getSessionAt(viewHolder.getAdapterPosition()).id;
                final int position = viewHolder.getAdapterPosition();
                events.onRemovedFlight(session_id);

                // The item is kept before it is removed so that Cancel can reinsert it at the same
                // index. `list_items` is the list last passed to `submitList`.
                final SessionItem item = rv_session_adapter.getSessionAt(position);
                list_items.remove(position);
                rv_session_adapter.notifyDataSetChanged();

                final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getContext());
                final View sheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_delete_prompt, null);
                assert sheetView != null;
                // Cancel reinserts the row and then dismisses the sheet; the dismiss listener then
                // finds the same id back at `position` and deletes nothing.
                sheetView.findViewById(R.id.bottom_sheet_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                list_items.add(position, item);
                                rv_session_adapter.notifyDataSetChanged();
                                mBottomSheetDialog.dismiss();
                            }
                        });
                sheetView.findViewById(R.id.bottom_sheet_delete)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                events.onRemovedFlight(session_id);
                                viewModel.removeRecordedSession(session_id);
                                // Already removed: the dismiss listener must not remove it again.
                                mBottomSheetDialog.setOnDismissListener(null);
                                mBottomSheetDialog.dismiss();
                            }
                        });
                // Any dismissal that is not handled by Delete, such as a tap outside the sheet or
                // Back, ends here and decides whether the session is deleted.
                mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        try {
                            // Example: the swiped session "a" sat at index 3. After Cancel, index
                            // 3 holds "a" again, so nothing happens. After an outside tap, index 3
                            // holds the next session, so "a" is deleted. Any exception in the
                            // lookup also leads to deletion.
                            if (!rv_session_adapter.getSessionAt(position).id.equalsIgnoreCase(session_id)) {
                                events.onRemovedFlight(session_id);
                                viewModel.removeRecordedSession(session_id);
                            }
                        } catch (Exception e) {
                            events.onRemovedFlight(session_id);
                            viewModel.removeRecordedSession(session_id);
                        }
                    }
                });
                mBottomSheetDialog.setContentView(sheetView);
                mBottomSheetDialog.show();
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }
        };
        // Connects the swipe callback to the list; the layout manager is set after the adapter.
        new ItemTouchHelper(this.swipeCallback).attachToRecyclerView(this.rv_session);
        setupAdapter();
        this.rv_session.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void setupAdapter() {
        this.rv_session_adapter = new SessionAdapter();
        this.rv_session_adapter.setOnItemClickListener(new SessionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SessionItem session) {
                events.onSelectedFlight(session);
            }
        });
        this.rv_session.setAdapter(this.rv_session_adapter);
        // The preselected id is applied before any data arrives; `list_items` is still empty at
        // this point, and the real rows come from the observer.
        this.rv_session_adapter.setSelectionByID(this.selected_session_id);
        this.rv_session_adapter.submitList(this.list_items);
    }

    private void initViewModel() {
        this.viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
        // The observer is tied to this fragment's lifecycle. Replacing `list_items` with each
        // posted list means later swipes edit the newest list.
        this.viewModel.getRecordedSessions().observe(this, new Observer<ArrayList<SessionItem>>() {
            @Override
            public void onChanged(ArrayList<SessionItem> sessions) {
                list_items = sessions;
                rv_session_adapter.submitList(list_items);
            }
        });
        // Starts the first asynchronous load; its result arrives through the observer above.
        this.viewModel.findRecordedFlights();
    }

    /**
     * Lets the owning screen request a fresh query, for example after a session changes elsewhere.
     */
    public void reloadList() {
        this.viewModel.findRecordedFlights();
    }
}
