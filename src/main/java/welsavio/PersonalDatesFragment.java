/*
 * Shows the user's personal dates from the server in a list and lets the user delete or share each
 * one. In selectable mode the user can also pick dates to write into the calendar being set up. It
 * owns checkedDateIds, the selection list the adapter reads and changes through getSelectedIds,
 * and saves it with a first-load flag across recreation. loadDates fetches the list and passes it
 * to showDates, which merges any pendingDate into the selection before handing the list to the
 * adapter; a delete sends a request and reloads on success. updateSelectionMode recomputes the
 * banner and menu after each change, and exporting copies the selected dates into the upload
 * queue's calendar storage.
 */
package welsavio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

import app.calendar2.CalendarDay;
import app.calendar2.CalendarStorage;

import protocol.PersonalDatesResponse;

public class PersonalDatesFragment extends BaseFragment implements PersonalDatesAdapter.DateListener {
    /**
     * Ids of selected dates; created or restored in onCreate, before the view and adapter exist.
     */
    public ArrayList<String> checkedDateIds;
    /**
     * Holds the delete request while it runs; cleared when it ends and disposed in onDestroyView.
     */
    public Disposable saveDisposable;
    public Disposable loadDisposable;
    public PersonalDatesAdapter adapter;
    /**
     * Merged into the selection on the next non-empty load and then cleared.
     */
    public CalendarDay pendingDate;
    /**
     * Makes the auto-select on first load run once per fragment, carried across recreation through
     * saved state.
     */
    public boolean datesLoaded;

    @Override
    public void onCheckToggled(WelsaVioViewHolder viewHolder) {
        toggleCheckedFor(viewHolder);
    }

    @Override
    public void onDeleteDate(final CalendarDay date) {
        confirmDelete(date.getDateId());
    }

    @Override
    public void onShareDate(CalendarDay date) {
        // The date is sent to the share screen as its Gson JSON.
        String json = new Gson().toJson(date);
        showShareDialog(json);
    }

    @Override
    public void onActionClick() {
        exportOrWarn();
    }
    
    @Override
    public boolean hasNextButton() {
        // Reads the arguments set by setOptions; a missing flag reads as false.
        return getArguments().getBoolean("ARG_IS_SELECTABLE");
    }
    
    @Override
    public void onNextClick() {
        exportOrWarn();
    }

    @Override
    public ArrayList<String> getSelectedIds() {
        return checkedDateIds;
    }

    @Override
    public boolean canSelectAll() {
        return getArguments().getBoolean("ARG_IS_SELECTABLE") && adapter.getDateCount() > 0;
    }

    @Override
    public void onSelectAll() {
        toggleSelectAll();
    }

    @Override
    public boolean hasBannerAction() {
        // The banner action is offered only while the selection does not yet cover every day, as
        // isAllSelectedPaired reports.
        return getArguments().getBoolean("ARG_IS_SELECTABLE") &&
                adapter.getDateCount() > 0 && !adapter.isAllSelectedPaired();
    }

    @Override
    public void onBannerAction() {
        toggleSelectAll();
    }

    @Override
    public void onBannerShown() {
        setBannerText(getString(StringIds2.personal_dates_title));
    }

    @Override
    public void onBannerDismiss() {
        super.onBannerDismiss();
        // Dismissing the banner drops the whole selection, then recomputes the banner and menu.
        adapter.clearSelection();
        updateSelectionMode();
    }

    /**
     * Disposes any running requests so their callbacks no longer run against the destroyed view.
     */
    private void releaseSubscriptions() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }

        if (saveDisposable != null) {
            saveDisposable.dispose();
            saveDisposable = null;
        }
    }

    public final void addDateToCalendar(CalendarStorage storage, CalendarDay date) {
        // Writes the date's text and id into the storage at its month and day, with null for the
        // two values in between.
        storage.updateDay(date.getMonth(), date.getDay(), date.getText(),
                null, null, date.getDateId());
    }

    public final void confirmDelete(final String dateId) {
        showDialogWithTwoButtons(getString(StringIds2.delete_date_question),
                getString(StringIds2.yes), getString(StringIds2.no), new ActionCallback() {
            @Override
            public void onConfirm() {
                // Swiped rows are closed before the removal so no row stays open at a shifted
                // position.
                adapter.resetItems();
                CalendarDay date = adapter.removeDate(dateId);
                // The row disappears locally at once; the server request then reloads the list on
                // success.
                sendDate(date);
                updateSelectionMode();
            }
        }, null);
    }

    public final void showEmptyState() {
        View view = getView();
        View emptyView = view.findViewById(LupaGroupResourceIds.personal_dates_empty);
        View listView = view.findViewById(LupaGroupResourceIds.personal_dates_list);
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    public final void showListState() {
        View view = getView();
        View listView = view.findViewById(LupaGroupResourceIds.personal_dates_list);
        View emptyView = view.findViewById(LupaGroupResourceIds.personal_dates_empty);
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    public final void showShareDialog(String dateString) {
        boolean hasGooglePhotos = getArguments().getBoolean("ARG_HAS_GOOGLE_PHOTOS");
        getScreenManager().showWelsaVio(this, dateString, hasGooglePhotos);
    }

    public final void showExportConfirmation() {
        String title = getString(StringIds2.no_dates_selected_title);
        String subtitle = getString(StringIds2.no_dates_selected_message);
        String yes = getString(StringIds2.yes);
        String no = getString(StringIds2.no);
        showDialogWithSubtitle(title, subtitle, yes, no, new ActionCallback() {
            @Override
            public void onConfirm() {
                exportDates();
            }
        }, null);
    }

    public final void exportOrWarn() {
        ArrayList<CalendarDay> selectedDates = adapter.getSelectedDates();
        // Warns only when dates exist but none is selected; an empty list exports directly.
        if (selectedDates.size() == 0 && adapter.getDateCount() != 0) {
            showExportConfirmation();
            return;
        }

        exportDates();
    }

    public final void exportDates() {
        CalendarStorage storage = getMainActivity().getUploadQueue();
        // Month images are cleared before the dates are written.
        storage.clearMonthImages();
        // The number of dates written is reported with the storage's setup values.
        int counter = addAllDatesToCalendar();
        LupaApplication app = getApp();
        app.getAnalytics2().trackCalendarSetupFinished(
                storage.getFormat(),
                storage.getSkin(),
                storage.getStartYear(),
                storage.getStartMonth(),
                storage.isHebrewDates(),
                storage.isSabbathHours(),
                storage.getSabbathHoursPlace(),
                counter
                );

        getMainActivity().getScreenManager().showMultiMonthCalendar();
    }

    public final int addAllDatesToCalendar() {
        // Only selected dates are written; with none selected, nothing is written and 0 is
        // returned.
        ArrayList<CalendarDay> dates = adapter.getSelectedDates();
        CalendarStorage storage = getMainActivity().getUploadQueue();
        for (CalendarDay date : dates) {
            addDateToCalendar(storage, date);
        }

        return dates.size();
    }

    public final void loadDates() {
        LupaApplication app = getApp();
        String token =  app.getSettings().getToken();
        // Without a token no request is sent and the list stays as it was.
        if (token == null || token.isEmpty()) {
            Loggy.error("WelsaVioListFrag", "token == null || token.isEmpty()");
            return;
        }

        loadDisposable = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
                app.getProtocol().getPersonalDates(), null, null)
                .doOnSuccess(r -> {
                    PersonalDatesResponse.Data data = r.getPayload();
                    if (data == null) {
                        Loggy.error("WelsaVioListFrag", "data == null");
                        return;
                    }

                    ArrayList<PersonalDatesResponse.WelsaVio> dates = data.getDates();
                    ArrayList<CalendarDay> calendarDays = new ArrayList<>();

                    for (PersonalDatesResponse.WelsaVio date : dates) {
                        calendarDays.add(new CalendarDay(date));
                    }

                    // Dates are shown before the first-load selection, so the adapter already
                    // holds them when selectUniqueDates runs.
                    showDates(calendarDays);

                    /* On the first load a selectable list selects its dates. */
                    if (!datesLoaded) {
                        datesLoaded = true;
                        if (getArguments().getBoolean("ARG_IS_SELECTABLE")) {
                            toggleSelectAll();
                        }
                    }

                    // Needed because showDates returns early on an empty list without updating the
                    // banner.
                    updateSelectionMode();
                })
                .doFinally(() -> loadDisposable = null)
                .subscribe();
    }

    public final void sendDate(CalendarDay date) {
        sendDateById(date.getDateId());
    }

    public final void sendDateById(String id) {
        LupaApplication app = getApp();
        String token = app.getSettings().getToken();
        if (token == null || token.isEmpty()) {
            Loggy.error("WelsaVioListFrag", "token == null || token.isEmpty()");
            return;
        }

        // The request sent is deleteWelsaVio for this id; success reloads the whole list.
        saveDisposable = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA, app.getProtocol().deleteWelsaVio(id),
                null, null)
                .doOnSuccess(r -> loadDates())
                .doFinally(() -> saveDisposable = null)
                .subscribe();
    }

    public final void showDates(ArrayList<CalendarDay> dates) {
        // An empty result only switches to the empty view; the adapter keeps its previous dates
        // and pendingDate stays set.
        if (dates == null || dates.size() == 0) {
            showEmptyState();
            return;
        }

        // Merges pendingDate before setDates so the first bind already shows the updated checks.
        updateCheckedIds(dates);

        showListState();
        adapter.setDates(dates);
        updateSelectionMode();
    }

    /**
     * The only place that stores the ARG_IS_SELECTABLE and ARG_HAS_GOOGLE_PHOTOS flags read
     * throughout this fragment.
     */
    public void setOptions(boolean isSelectable, boolean hasGooglePhotos) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("ARG_IS_SELECTABLE", isSelectable);
        arguments.putBoolean("ARG_HAS_GOOGLE_PHOTOS", hasGooglePhotos);
        setArguments(arguments);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.personal_dates_title));
    }

    public final void toggleCheckedFor(WelsaVioViewHolder viewHolder) {
        CalendarDay date = viewHolder.getDate();
        // The holder's own flag, set at bind, decides which way the toggle goes.
        boolean wasChecked = viewHolder.isChecked();

        setDateChecked(date, !wasChecked);
    }

    public final void setDateChecked(CalendarDay date, boolean isChecked) {
        adapter.setSelected(date, isChecked);

        updateSelectionMode();
    }

    private void updateSelectionMode() {
        // The banner shows only in selectable mode while at least one listed date is selected.
        boolean show = getArguments().getBoolean("ARG_IS_SELECTABLE") &&
                    adapter.getDateCount() > 0 && adapter.getSelectedDates().size() > 0;

        setBannerVisible(show);
        if (!show) {
            // The options menu is refreshed whenever the banner is hidden.
            refreshOptionsMenu();
        }
    }

    public final void toggleSelectAll() {
        // Works as a toggle: once the selection covers every day it is cleared; otherwise one date
        // is added for each day still without one.
        boolean isAllSelectedPaired = adapter.isAllSelectedPaired();
        if (isAllSelectedPaired) {
            adapter.clearSelection();
        }
        else {
            adapter.selectUniqueDates();
        }

        updateSelectionMode();
    }

    public void setPendingDate(CalendarDay date) {
        pendingDate = date;
    }

    public final void updateCheckedIds(ArrayList<CalendarDay> dates) {
        // With no pending date the selection is left as is.
        if (pendingDate == null) {
            return;
        }

        String dateId = pendingDate.getDateId();

        if (dateId == null) {
            /* Without an id the pending date is matched by day, month and text: the first
             * match gets checked, the other dates of that day get unchecked.
             * */
            String pendingDateText = pendingDate.getText();
            boolean foundDateId = false;

            for (CalendarDay calendarDate : dates) {
                if (calendarDate.getDay() != pendingDate.getDay()) {
                    continue;
                }

                if (calendarDate.getMonth() != pendingDate.getMonth()) {
                    continue;
                }

                // Only the first date with matching text is checked; a second date with the same
                // day, month and text is unchecked like the rest.
                if (!foundDateId && (calendarDate.getText().equals(pendingDateText))) {
                    if (!checkedDateIds.contains(calendarDate.getDateId())) {
                        checkedDateIds.add(calendarDate.getDateId());
                    }

                    foundDateId = true;
                    continue;
                }

                checkedDateIds.remove(calendarDate.getDateId());
            }
        }
        else {
            /* Uncheck the pending date when another checked date has the same day and month. */
            if (checkedDateIds.contains(dateId)) {
                for (CalendarDay calendarDate : dates) {
                    if (calendarDate.getDateId().equals(dateId)) {
                        continue;
                    }

                    if (calendarDate.getDay() != pendingDate.getDay()) {
                        continue;
                    }

                    if (calendarDate.getMonth() != pendingDate.getMonth()) {
                        continue;
                    }

                    if (checkedDateIds.contains(calendarDate.getDateId())) {
                        // Removes the pending id, not the other one, so the date already checked
                        // on that day keeps its check.
                        checkedDateIds.remove(dateId);
                        break;
                    }
                }
            }
        }

        // Cleared only after a non-empty list, since showDates returns before this call on an
        // empty one.
        pendingDate = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the flag stops a recreated fragment from auto-selecting again.
            checkedDateIds = (ArrayList<String>) savedInstanceState.getSerializable("SAVE_CHECKED_DATE_ID");
            datesLoaded = savedInstanceState.getBoolean("SAVE_DATES_FIRST_LOADED");
            return;
        }

        checkedDateIds = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragment_personal_dates, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        releaseSubscriptions();
        // A new adapter is built in onViewCreated.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        String category = null;

        // The screen name sent to analytics depends on the mode.
        if (getArguments().getBoolean("ARG_IS_SELECTABLE", false)) {
            category = "Calendar Select Personal Dates";
        }
        else {
            category = "Calendar Personal Dates";
        }

        getApp().getAnalytics2().trackScreen(category);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The selection list is saved as a Serializable, and onCreate casts it back.
        outState.putSerializable("SAVE_CHECKED_DATE_ID", checkedDateIds);
        outState.putBoolean("SAVE_DATES_FIRST_LOADED", datesLoaded);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean isSelectable = getArguments().getBoolean("ARG_IS_SELECTABLE", false);

        LupaApplication app = getApp();
        // The fragment is the adapter's listener, and so the owner of its selection list.
        adapter = new PersonalDatesAdapter(app.getImageLoaderFactory(), isSelectable, this);
        // Starts on the empty view until a load returns dates.
        showEmptyState();

        RecyclerView listView = (RecyclerView) view.findViewById(LupaGroupResourceIds.personal_dates_list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(manager);
        listView.setAdapter(adapter);

        View startingTextView = view.findViewById(LupaGroupResourceIds.personal_dates_add);
        startingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button opens the same screen as sharing, with an empty date string in
                // place of JSON.
                showShareDialog("");
            }
        });

        // Sets the banner from any restored selection before the load starts.
        updateSelectionMode();
        loadDates();
    }
}
