/*
 * Shows gallery images as one RecyclerView list split into month sections, each led by a title
 * row. The images live in the listener's list; this adapter keeps only the sections. Each section
 * records its year, its month, the adapter position of its header, and the index of its first
 * image. Subtracting the header and adding that index maps a row to an image. appendImages grows
 * both lists together and is the only place where sections are built. Subclasses supply the holder
 * type, the key of each image and how a holder is bound.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.StyleIds;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class SectionedGalleryAdapter<H extends ImageViewHolder> extends BaseRecyclerAdapter<BaseImageViewHolder> {

    public final GalleryUtils.Constraints constraints;
    public final Context context;
    public final int year;
    public final GalleryMode mode;
    public LayoutInflater inflater;
    public final GalleryListener listener;

    public final GalleryImage.DateFieldKind dateField;
    public ArrayList<DateSection> sections;
    /**
     * Keys of images that cannot be chosen in the current selection mode, compared against getKey;
     * null means there are none.
     */
    public List<String> selectedKeys;

    public SectionedGalleryAdapter(Context context, GalleryMode mode, int year, GalleryUtils.Constraints constraints, GalleryListener listener, GalleryImage.DateFieldKind kind) {
        this.context = context;
        this.constraints = constraints;
        this.mode = mode;
        this.year = year;
        this.listener = listener;
        this.dateField = kind;
        this.sections = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Walks the sections in order and returns the last one whose header is at or before the
     * position. With headers at 0 and 4, position 3 gives the first section and position 4 the
     * second. Returns null when there are no sections.
     */
    public final DateSection findSection(int adapterPosition) {
        DateSection prev = null;
        for (DateSection s : this.sections) {
            if(s.getHeaderPosition() == adapterPosition) {
                return s;
            }
            if(s.getHeaderPosition() > adapterPosition) {
                return prev;
            }
            prev = s;
        }
        return prev;
    }

    /**
     * Returns -1 for a header row, and otherwise the index into the listener's images. With a
     * header at 4 and an image offset of 3, position 6 gives 6 - 5 + 3 = 4.
     */
    public int toImageIndex(int adapterPosition) {
        DateSection section  = findSection(adapterPosition);
        if(section.getHeaderPosition() == adapterPosition) {
            return -1;
        }

        //position of image in section +1 for header
        adapterPosition -= (section.getHeaderPosition() + 1);
        //add offset
        adapterPosition += section.getImageOffset();
        return  adapterPosition;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        DateSection section = findSection(position);
        if(section.getHeaderPosition() == position) {
            //set title to holder
            TitleViewHolder title = ((TitleViewHolder)holder);

            // The title joins the month name from DateUtility with the section's own year, which
            // can differ from the adapter's year field.
            String text = new DateUtility().getMonthName(context, section.getMonth()) + " - " + section.getYear();
            title.title.setText(text);
        } else {
            final H holderImage = ((H)holder);
             //position of image in section +1 for header
            int p = position - (section.getHeaderPosition() + 1);

            //add offset
            p += section.getImageOffset();
            GalleryImage img = listener.getImages().get(p);
            String key = img.getImageId();
            ArrayList<String> selectedKeys = listener.getSelectedKeys();
            boolean selected = false;
            String details = null;
            // Searches by index because, in MULTI_MONTHS mode, the listener's months list runs
            // parallel to the selected keys. The month at the same index becomes the details text,
            // and month 0 is used when that list is shorter.
            for(int i = 0; i < selectedKeys.size(); i++) {
                String selectedKey = selectedKeys.get(i);
                if(selectedKey.equals(key)) {
                    selected = true;
                    if(mode == GalleryMode.MULTI_MONTHS) {
                        ArrayList<Integer> months = listener.getMonths();
                        int month = 0;
                        if(i < months.size()) {
                            month = months.get(i);
                        }

                        details = new DateUtility().getMonthNameAt(context, year, month);
                    }
                    break;
                }
            }
            boolean unavailable = false;
            //check if available for current selected mode
            if(this.selectedKeys != null) {
                String imageKey = getKey(img);
                if(this.selectedKeys.contains(imageKey)) {
                    unavailable = true;
                }
            }
            bindItem(holderImage, img, selected, unavailable, details);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(holderImage);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onImageLongClick(holderImage);
                }
            });

            // The last position is the image count plus the header count minus one; 10 images in 2
            // sections end at 11.
            if(position == (listener.getImages().size() + this.sections.size() - 1)) {
                //this is last item
                listener.onLastItemBound();
            }
        }
    }

    public abstract void bindItem(@NonNull H holder, GalleryImage galleryImage, boolean selected, boolean unavailable, String details);

    @NonNull
    @Override
    public BaseImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = this.inflater;
        View view;
        // getItemViewType returns 1 for header positions; every other type gets an image cell from
        // createHolder.
        if(viewType == 1) {
            view = inflater.inflate(StyleIds.galleryTitleItem, parent, false);
            return new TitleViewHolder(view);
        } else {
            view = inflater.inflate(StyleIds.galleryImageItem, parent, false);
            return createHolder(view);
        }
    }

    public abstract H createHolder(View view);

    // view type 1 is a section title, 0 is an image
    @Override
    public int getItemViewType(int position) {
        for(DateSection sec : this.sections) {
            if(sec.getHeaderPosition() == position) {
                return 1;
            }
            if(sec.getHeaderPosition() > position) {
                break;
            }
        }
        return 0;
    }

    public void appendImages(ArrayList<GalleryImage> list) {
        ArrayList<GalleryImage> images = listener.getImages();
        int init = images.size();
        int section = this.sections.size();
        DateSection last = null;
        for(int i = 0; i < list.size(); i++) {
            GalleryImage img = list.get(i);
            long time = img.getDateTime(dateField);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            // A new section starts only when the year or month differs from the last section's, so
            // images must arrive sorted by that date to get one section per month. Its header goes
            // at init + sections so far + i and its image offset at init + i. With 5 images in 1
            // section, a new month at i = 0 gets header 6 and offset 5.
            if(this.sections.size() == 0) {
                last = new DateSection(year, month, init + this.sections.size() + i, init + i);
                this.sections.add(last);
            } else {
                last = this.sections.get(this.sections.size() - 1);
                if(last.getYear() == year && last.getMonth() == month) {
                    continue;
                }
                last = new DateSection(year, month, init + this.sections.size() + i, init + i);
                this.sections.add(last);
            }
        }
        images.addAll(list);
        // Inserts the new images and headers after the old rows; 5 images in 1 section plus 3
        // images that add 1 section inserts 4 rows at position 6.
        int count = this.sections.size() - section;
        notifyItemRangeInserted(init + section, list.size() + count);
    }

    public void clearAll() {
        this.sections.clear();
        this.listener.getImages().clear();
        notifyDataSetChanged();
    }

    /**
     * Set the keys for images that are unavailable for selection,
     * they are unavailable for the current selection mode
     */
    public void setSelectedKeys(List<String> keys) {
        this.selectedKeys = keys;
    }

    @Override
    public int getItemCount() {
        // One row per image plus one header row per section.
        return this.listener.getImages().size() + sections.size();
    }

    public abstract String getKey(GalleryImage image);

    public static interface GalleryListener {
        void onLastItemBound();
        ArrayList<GalleryImage> getImages();
        void onImageClick(ImageViewHolder holder);
        public boolean onImageLongClick(ImageViewHolder holder);
        ArrayList<String> getSelectedKeys();
        ArrayList<Integer> getMonths();
        void onItemsChanged();
    }
}
