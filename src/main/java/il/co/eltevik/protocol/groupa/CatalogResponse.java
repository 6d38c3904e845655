/*
 * Gson-bound model of the design catalog: CatalogData holds the parsed themes, categories and
 * design lists, and Design, Category and Theme are its element types. buildDesigns is the one step
 * that rewrites state: it replaces designs with two built entries and appends a built category,
 * deriving both from themes. It therefore has to run after deserialization. Running it twice
 * rebuilds designs but appends a second extra category. getAspectRatio and getCategories are the
 * only getters that guard against zero or null; the rest return fields as parsed.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

public class CatalogResponse extends ProtocolResponse<CatalogResponse.CatalogData> {

    public static class CatalogData {
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("m_creationTime")
        private String creationTime;

        @com.google.gson.annotations.SerializedName("m_treeMessage")
        private BookTreeV3 treeMessage;

        @com.google.gson.annotations.SerializedName("designs")
        private ArrayList<Design> designs;

        @com.google.gson.annotations.SerializedName("designsNew")
        private ArrayList<Design> designsNew;

        @com.google.gson.annotations.SerializedName("categories")
        private ArrayList<Category> categories;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("themes")
        private ArrayList<Theme> themes;

        @com.google.gson.annotations.SerializedName("categoryImageWidth")
        @SuppressWarnings("unused")
        private int categoryImageWidth;

        @com.google.gson.annotations.SerializedName("categoryImageHeight")
        @SuppressWarnings("unused")
        private int categoryImageHeight;

        @com.google.gson.annotations.SerializedName("searchChips")
        private ArrayList<DesignTile> searchChips;

        /**
         * Requires themes and categories to be non-null, categories to hold at least two entries
         * and every theme to have a non-null coverFamily, since each is dereferenced without a
         * check.
         */
        public void buildDesigns() {

            // Discards any list parsed from the designs key; after this call designs holds exactly
            // the two entries built below.
            designs = new ArrayList<>();

            ArrayList<String> regularCoverFamilies = new ArrayList<>();
            ArrayList<String> coffeeTableFolderIds = new ArrayList<>();

            // Splits themes by cover family: a coffee_table theme adds its id to one list, and any
            // other theme adds its family name to the other; both lists keep first-seen order and
            // skip duplicates. Example: families classic, coffee_table (id t7), classic, modern
            // give regular [classic, modern] and coffee-table ids [t7].
            for (Theme theme : themes) {
                String family = theme.getCoverFamily();
                if (!family.equals("coffee_table")) {
                    if (!regularCoverFamilies.contains(family)) {
                        regularCoverFamilies.add(family);
                    }
                } else {
                    if (!coffeeTableFolderIds.contains(theme.getId())) {
                        coffeeTableFolderIds.add(theme.getId());
                    }
                }
            }

            // The appended category takes the coffee-table theme ids as its cover ids, has a null
            // theme list and borrows its image url from the category at index 1.
            categories.add(new Category(
                    "coffee_ghosts",
                    "coffee ghosts",
                    "ни туды ни сюды",
                    coffeeTableFolderIds,
                    null,
                    categories.get(1).getImageUrl()));

            // The coffee_table design gets a one-element cover family list holding the same family
            // value the loop above tests for.
            ArrayList<String> CT_coverSubCategories = new ArrayList<>();
            CT_coverSubCategories.add("coffee_table");

            // The regular design lists every non-coffee-table family gathered above; all its other
            // fields, including categories, media and customSettings, stay null.
            designs.add(new Design("regular", "Personal", null, null,null, regularCoverFamilies,null,null, null));
            designs.add(new Design("coffee_table", "Coffee Table", null, null, null, CT_coverSubCategories,null,null, null));

        }

        public double getAspectRatio() {
            // Returns 0 instead of dividing unless both sizes are non-zero; the double casts keep
            // the fraction, so width 300 and height 200 give 1.5 rather than 1.
            return ((categoryImageWidth != 0) && (categoryImageHeight != 0)) ?
                    ((double)categoryImageWidth / (double)categoryImageHeight) : 0;
        }

        public ArrayList<Category> getCategories() {
            // A missing categories key gives a new empty list that is not stored, so adding to it
            // leaves this object unchanged.
            return categories == null ? new ArrayList<>() : categories;
        }

        public String getCreationTime() {
            return creationTime;
        }

        public ArrayList<Design> getDesigns() {
            // Null when the designs key was absent and buildDesigns has not run.
            return designs;
        }

        public ArrayList<Design> getDesignsNew() {
            return designsNew;
        }

        public ArrayList<DesignTile> getSearchChips() {
            return searchChips;
        }

        public ArrayList<Theme> getThemes() {
            return themes;
        }

        public BookTreeV3 getTreeMessage() {
            return treeMessage;
        }
    }

    /**
     * Either parsed from JSON or built through the constructor in buildDesigns; the constructor
     * stores each argument as given, keeping the passed lists themselves and accepting nulls.
     */
    public static class Design {
        @com.google.gson.annotations.SerializedName("id")
        private String id;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        @com.google.gson.annotations.SerializedName("subtitle")
        private String subtitle;

        @com.google.gson.annotations.SerializedName("description")
        private String description;

        @com.google.gson.annotations.SerializedName("coverFamilies")
        private ArrayList<String> coverFamilies;

        @com.google.gson.annotations.SerializedName("categories")
        private ArrayList<Category> categories;

        @com.google.gson.annotations.SerializedName("title_button")
        private String titleButton;

        @com.google.gson.annotations.SerializedName("media")
        private ArrayList<LupaMedia> media;

        @com.google.gson.annotations.SerializedName("custom_settings")
        private CustomSettings customSettings;


        public Design(String id,
                      String title,
                      String subtitle,
                      String titleButton,
                      String description,
                      ArrayList<String> coverFamilies,
                      ArrayList<Category> categories,
                      ArrayList<LupaMedia> media,
                      CustomSettings customSettings) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.titleButton = titleButton;
            this.description = description;
            this.coverFamilies = coverFamilies;
            this.categories = categories;
            this.media = media;
            this.customSettings = customSettings;
        }

        public String getTitleButton() {
            return titleButton;
        }

        public ArrayList<Category> getCategories() {
            return categories;
        }

        public ArrayList<String> getCoverFamilies() {
            return coverFamilies;
        }

        public CustomSettings getCustomSettings() {
            return customSettings;
        }

        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public ArrayList<LupaMedia> getMedia() {
            return media;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * The constructor stores its arguments directly, so the cover id list passed in buildDesigns
     * is the same list this category holds.
     */
    public static class Category {
        @com.google.gson.annotations.SerializedName("id")
        private String id;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        @com.google.gson.annotations.SerializedName("description")
        private String description;

        @com.google.gson.annotations.SerializedName("coverIDs")
        private ArrayList<String> coverIds;

        @com.google.gson.annotations.SerializedName("themes")
        private ArrayList<Theme> themes;

        @com.google.gson.annotations.SerializedName("imageUrl")
        private String imageUrl;

        public Category(String id,
                        String title,
                        String description,
                        ArrayList<String> coverIds,
                        ArrayList<Theme> themes,
                        String imageUrl) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.coverIds = coverIds;
            this.themes = themes;
            this.imageUrl = imageUrl;
        }

        public ArrayList<String> getCoverIds() {
            return coverIds;
        }

        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public ArrayList<Theme> getThemes() {
            return themes;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * coverFamily decides which list buildDesigns puts a theme in; folderId stays 0 when folderID
     * is absent.
     */
    public static class Theme {
        @com.google.gson.annotations.SerializedName("id")
        private String id;

        @com.google.gson.annotations.SerializedName("coverFamily")
        private String coverFamily;

        @com.google.gson.annotations.SerializedName("displayName")
        private String displayName;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("disabledText")
        private String disabledText;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("tags")
        private ArrayList<String> tags;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("folderID")
        private int folderId;

        public String getCoverFamily() {
            return coverFamily;
        }

        public int getFolderId() {
            return folderId;
        }

        public String getDisabledText() {
            return disabledText;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getId() {
            return id;
        }

        public ArrayList<String> getTags() {
            return tags;
        }
    }

}
