/*
 * Backs a swipeable RecyclerView of personal dates: each CalendarDay in dates becomes a row, and
 * one extra trailing row follows the last date. Selection is not stored here; every select,
 * unselect and query goes through the id list the DateListener returns, so the listener owns that
 * state and the adapter only refreshes rows. setSelected unselects other dates of the same day and
 * month before selecting, and selectUniqueDates skips days that already have a selected date.
 * isAllSelectedPaired tests whether the selection covers every day in the list. Taps on delete,
 * share and check are forwarded to the listener.
 */
package welsavio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StyleIds;

import java.util.ArrayList;

import recycler.BaseImageViewHolder;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import app.calendar2.CalendarDay;

public class PersonalDatesAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    public ImageLoaderFactory imageFactory;
    /**
     * Rows 0 to dates.size() - 1 map to these entries by index; setDates replaces the contents as
     * a whole.
     */
    public ArrayList<CalendarDay> dates = new ArrayList<>();
    /**
     * When false, isSelected always returns false, so no row shows as checked and the check tap
     * gets no listener.
     */
    public boolean selectable;
    /**
     * Owns the list of selected date ids that every selection method reads and changes.
     */
    public DateListener listener;
    
    public PersonalDatesAdapter(ImageLoaderFactory imageFactory, boolean selectable, DateListener listener) {
        this.selectable = selectable;
        this.imageFactory = imageFactory;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Type 1 is a date row; any other type gets the bottom spacer with a plain holder.
        if (viewType == 1) {
            View view = inflater.inflate(StyleIds.personal_date_item, parent, false);
            return new WelsaVioViewHolder(view, imageFactory);
        }

        View view = inflater.inflate(StyleIds.list_bottom_space, parent, false);
        return new BaseImageViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Only date rows can hold an image load to cancel; the spacer holder has none.
        if (holder instanceof WelsaVioViewHolder) {
            ((WelsaVioViewHolder) holder).recycle();
        }
    }

    public final void selectDate(CalendarDay date) {
        // Adds to the listener's list directly, with no duplicate check and no row refresh;
        // callers do the refresh.
        ArrayList<String> ids = listener.getSelectedIds();
        ids.add(date.getDateId());
    }

    /**
     * Selects one date for each day and month that has none selected. Selections made earlier in
     * the loop count for later entries, so the first entry of a day wins: with A and B both on 5
     * March and C on 7 April, none selected, A is selected, B is skipped because A now is, and C
     * is selected.
     */
    public void selectUniqueDates() {
        for (int i = 0; i < dates.size(); ++i) {
            CalendarDay date = dates.get(i);
            if (isSelected(date)) {
                continue;
            }

            boolean isUniqueDay = true;
            for (int j = 0; j < dates.size(); ++j) {
                if (j == i) {
                    continue;
                }

                CalendarDay date2 = dates.get(j);
                if (date2.getDay() != date.getDay()) {
                    continue;
                }

                if (date2.getMonth() != date.getMonth()) {
                    continue;
                }

                if (isSelected(date2)) {
                    isUniqueDay = false;
                    break;
                }
            }

            if (isUniqueDay) {
                selectDate(date);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Removes the first entry with this id, drops it from the selection and animates the removal;
     * returns null when no entry matches.
     */
    public CalendarDay removeDate(String dateId) {
        for (int i = 0; i < dates.size(); ++i) {
            CalendarDay date = dates.get(i);
            if (date.getDateId().equals(dateId)) {
                dates.remove(i);
                unselectDate(date);
                notifyItemRemoved(i);
                return date;
            }
        }
        return null;
    }

    public ArrayList<CalendarDay> getSelectedDates() {
        // Keeps list order; the full list size is an upper bound for the capacity.
        ArrayList<CalendarDay> selectedDates = new ArrayList<>(dates.size());
        for (int i = 0; i < dates.size(); ++i) {
            CalendarDay date = dates.get(i);
            if (isSelected(date)) {
                selectedDates.add(date);
            }
        }
        return selectedDates;
    }

    public int getDateCount() {
        return dates.size();
    }

    public void resetItems() {
        // Closes every row left open by a swipe.
        mItemManger.closeAllItems();
    }

    /**
     * True when the selected dates, plus every other date sharing a day and month with one of
     * them, add up to the list size. With A and B on 5 March and C on 7 April, selecting A and C
     * gives 2 + 1 = 3, which equals the size; selecting only A gives 1 + 1 = 2. An empty list
     * gives 0 == 0, so true.
     */
    public boolean isAllSelectedPaired() {
        int uniqueDateCounter = 0;
        int pairedUniqueDateCounter = 0;

        for (int i = 0; i < dates.size(); ++i) {
            CalendarDay date = dates.get(i);

            if (!isSelected(date)) {
                continue;
            }

            uniqueDateCounter += 1;
            for (int j = 0; j < dates.size(); ++j) {
                if (j == i) {
                    continue;
                }

                CalendarDay date2 = dates.get(j);
                if (date.getDay() != date2.getDay()) {
                    continue;
                }

                if (date.getMonth() != date2.getMonth()) {
                    continue;
                }

                pairedUniqueDateCounter += 1;
            }
        }

        return uniqueDateCounter + pairedUniqueDateCounter == dates.size();
    }

    public final boolean isSelected(CalendarDay date) {
        // The flag is checked first, so a non-selectable adapter never reads the listener's list.
        return selectable && listener.getSelectedIds().contains(date.getDateId());
    }

    public final void unselectDate(CalendarDay date) {
        ArrayList<String> ids = listener.getSelectedIds();
        // List.remove(Object) removes only the first equal id.
        ids.remove(date.getDateId());
    }

    /**
     * Looks up the list's own instance by id; when none matches, position stays 0 and the argument
     * itself is used.
     */
    public void setSelected(CalendarDay date, boolean selected) {
        int position = 0;
        String dateId = date.getDateId();

        for (int i = 0; i < dates.size(); ++i) {
            CalendarDay currentDate = dates.get(i);
            if (dateId.equals(currentDate.getDateId())) {
                position = i;
                date = currentDate;
                break;
            }
        }

        // Selecting first unselects and refreshes any other date of the same day and month, so a
        // day keeps a single selection.
        if (selected) {
            for (int i = 0; i < dates.size(); ++i) {
                if (i == position) {
                    continue;
                }

                CalendarDay date2 = dates.get(i);
                if (date2.getDay() != date.getDay()) {
                    continue;
                }

                if (date2.getMonth() != date.getMonth()) {
                    continue;
                }

                if (isSelected(date2)) {
                    unselectDate(date2);
                    notifyItemChanged(i);
                }
            }

            // Guards against adding the same id twice.
            if (!isSelected(date)) {
                selectDate(date);
            }

            notifyItemChanged(position);
        }
        else {
            unselectDate(date);
            notifyItemChanged(position);
        }
    }

    public void setDates(ArrayList<CalendarDay> dates) {
        this.dates.clear();
        this.dates.addAll(dates);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (int i = 0; i < dates.size(); ++i) {
            CalendarDay date = dates.get(i);
            if (isSelected(date)) {
                unselectDate(date);
                notifyItemChanged(i);
            }
        }

        // Clearing after the loop also drops ids that match no listed date, and it is the only
        // step with any effect when selectable is false.
        ArrayList<String> ids = listener.getSelectedIds();
        ids.clear();
    }

    /* Id of the swipe layout inside each row. */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return LupaGroupResourceIds.personal_date_swipe;
    }

    @Override
    public int getItemCount() {
        // One more than the dates for the trailing spacer, so an empty list still reports one
        // item.
        return dates.size() + 1;
    }

    /* Type 1 is a date row, type 2 the extra item after the last date. */
    @Override
    public int getItemViewType(int position) {
        if (position == dates.size()) {
            return 2;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The spacer row binds nothing.
        if (getItemViewType(position) == 1) {
            CalendarDay date = dates.get(position);

            final WelsaVioViewHolder viewHolder = (WelsaVioViewHolder) holder;
            viewHolder.bind(date, isSelected(date));
            // Each listener captures this row's date at bind time and is replaced on every bind.
            viewHolder.getDeleteView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteDate(date);
                }
            });

            viewHolder.getShareView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareDate(date);
                }
            });

            if (selectable) {
                viewHolder.getCheckView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCheckToggled(viewHolder);
                    }
                });
            }

            // Lets the swipe item manager track the open or closed state of this row by position.
            mItemManger.bindView(viewHolder.itemView, position);
        }
    }

    /**
     * getSelectedIds must return a mutable list, since the adapter adds to it, removes from it and
     * clears it.
     */
    public interface DateListener {
        void onCheckToggled(WelsaVioViewHolder viewHolder);
        void onShareDate(CalendarDay date);
        void onDeleteDate(CalendarDay date);
        ArrayList<String> getSelectedIds();
    }
}
