/*
 * Builds the side navigation menu from app settings and reports item taps to a listener by menu
 * id. updateMenu creates a top-level MenuBuilder, which collects row views in a detached
 * LinearLayout. It adds rows according to guest status, feedback kind, price list flags, drawer
 * lock and license info, and commit then moves all of them into the menu container. Nested
 * MenuBuilders fill collapsible groups. Each group's expanded flag lives in a MenuGroupState tree
 * keyed by group title; the tree is saved with the instance state and restored in onCreate.
 * updateMenu runs once the view exists and needs app, model and groupState, which onCreate sets.
 */
package il.co.eltevik.lupagroupa;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import app.settings.AppSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Consumer;

public class MenuFragment extends Fragment {

    /**
     * Expanded flag of one group plus the states of its child groups, keyed by title; being
     * Serializable lets the whole tree go into the saved instance Bundle, and new entries start
     * collapsed.
     */
    public static class MenuGroupState implements Serializable {
        boolean expended = false;
        final HashMap<String, MenuGroupState> children = new HashMap<>();
    }

    /**
     * Receives the id of the tapped row; rows built with menu id 0 never call it.
     */
    public interface ItemClickListener {
        void onItemClick(int menuId);
    }


    /**
     * Both are set in onCreate from the hosting activity's application and are read throughout
     * updateMenu.
     */
    public LupaApplication app;
    public AppSettings model;

    public ItemClickListener listener;
    /**
     * Root of the group state tree; onCreate restores it or makes a new one, and the top-level
     * MenuBuilder takes it as its state.
     */
    public MenuGroupState groupState;

    /**
     * Finds the basket row anywhere in the current view and shows the count as a badge, hiding the
     * badge for zero or less. When there is no basket row, for example with the drawer locked, it
     * only logs. It calls getView() directly, so it must run while the view exists.
     */
    public void setBasketCount(int count) {
        final View view = getView().findViewById(LupaGroupResourceIds.menuBasket);
        if (view != null) {
            final TextView bagde = view.findViewById(LupaGroupResourceIds.menuBasketBadge);
            if (count > 0) {
                bagde.setText(String.valueOf(count));
                bagde.setVisibility(View.VISIBLE);
            } else {
                bagde.setVisibility(View.GONE);
            }
        } else {
            Loggy.verbose("MenuFragment", "Cannot find basket view");
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates one row, adds it to container and returns it so that callers can attach their own
     * click handlers. Icon 0 keeps the layout's default image. With menuId 0 the row gets neither
     * an id nor a listener callback, which suits rows whose handler the caller sets.
     */
    public final View addItemView(ViewGroup container,
                             CharSequence title,
                             @DrawableRes int icon,
                             @IdRes int menuId,
                             int textColor,
                             int lineColor) {
        final View item = getLayoutInflater().inflate(StyleIds.menuItem, container, false);

        final TextView txtTitle = item.findViewById(LupaGroupResourceIds.menuItemTitle);
        txtTitle.setText(title);
        txtTitle.setTextColor(textColor);
        item.findViewById(LupaGroupResourceIds.menuItemLine).setBackgroundColor(lineColor);

        if (icon != 0) {
            final ImageView imgIcon = item.findViewById(LupaGroupResourceIds.menuItemIcon);
            imgIcon.setImageResource(icon);
        }

        // The listener field is read at tap time, so setListener may be called before or after the
        // menu is built.
        if (menuId != 0) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(menuId);
                    }
                }
            });
        }

        // The id lets lookups such as setBasketCount find this row in the menu.
        if (menuId != 0) {
            item.setId(menuId);
        }
        container.addView(item);

        return item;
    }

    public final void addDivider(ViewGroup container) {
        final View divider = getLayoutInflater().inflate(StyleIds.menuDivider, container, false);

        container.addView(divider);
    }

    /**
     * Does nothing when the view is gone.
     */
    public final void setHeader(String userName, String email) {

        final View mainView = getView();
        if (mainView != null) {
            final TextView txtUserName = mainView.findViewById(LupaGroupResourceIds.menuHeaderName);
            final TextView txtUserEmail = mainView.findViewById(LupaGroupResourceIds.menuHeaderEmail);

            txtUserName.setText(userName);
            txtUserEmail.setText(email);
        }
    }

    /**
     * These static helpers give the inner MenuBuilder access to the fragment's fields and row
     * methods.
     */
    public static AppSettings getAppModel(MenuFragment f) {
        return f.model;
    }

    public static ItemClickListener getListener(MenuFragment menuFragment) {
        return menuFragment.listener;

    }

    public static MenuGroupState getGroupState(MenuFragment menuFragment) {
        return menuFragment.groupState;
    }

    public static View addMenuItem(MenuFragment f, ViewGroup container, CharSequence title, @DrawableRes int icon, int menuId, int textColor, int lineColor) {
        return f.addItemView(container, title, icon, menuId, textColor, lineColor);
    }

    public static void addSeparator(MenuFragment f, ViewGroup container) {
        f.addDivider(container);
    }

    /**
     * Adds rows to one container using shared colors and the guest flag. The top-level builder is
     * attached: its container is a new LinearLayout with no parent, and commit moves that
     * container's children into the fragment's menu layout. Group builders are not attached,
     * because their container already sits inside the group view, so commit does nothing for them.
     */
    public class MenuBuilder {

        public final MenuGroupState state;
        public final MainActivity activity;
        public final Resources resources;
        public final int textColor;
        public final int lineColor;
        public final ViewGroup container;
        public final boolean isGuest;
        public final boolean attached;

        /**
         * Copies activity, resources, colors and guest flag from the parent, targets the given
         * group container and marks the builder as not attached.
         */
        public MenuBuilder(MenuBuilder parent, ViewGroup container, MenuGroupState state) {
            this(parent.activity, parent.resources, parent.textColor, parent.lineColor, parent.isGuest, container, false, state);
        }

        /**
         * Reads colors, the activity and guest status at construction, so it needs the fragment
         * attached to an activity and onCreate already run.
         */
        public MenuBuilder() {
            this((MainActivity) getActivity(),
                    getResources(),
                    getResources().getColor(ColorIds.menuText),
                    getResources().getColor(ColorIds.menuLine),
                    getAppModel(MenuFragment.this).isAnonymousUser(),
                    new LinearLayout(getActivity()),
                    true,
                    getGroupState(MenuFragment.this)
            );
        }

        public MenuBuilder(MainActivity actvity,
                    Resources resources,
                    int textColor,
                    int lineColor,
                    boolean isGuest,
                    ViewGroup container,
                    boolean attached,
                    MenuGroupState state) {

            this.activity = actvity;
            this.resources = resources;
            this.textColor = textColor;
            this.lineColor = lineColor;
            this.isGuest = isGuest;
            this.container = container;
            this.attached = attached;
            this.state = state;
        }

        // Moves the views built in the detached container into the fragment's menu layout.
        public void commit() {
            // Group builders return here, because their rows are already inside the group view.
            if (!attached) {
                return;
            }
            // The children are copied out and detached first, because a view can have only one
            // parent and addView throws for a child that still belongs to the detached container.
            final ArrayList<View> children = new ArrayList<>();
            for (int i = 0, l = container.getChildCount(); i < l; ++i) {
                children.add(container.getChildAt(i));
            }
            container.removeAllViews();

            final LinearLayout layout = getView().findViewById(LupaGroupResourceIds.menuContainer);
            // Clearing the old rows first makes each updateMenu call replace the menu instead of
            // appending to it.
            layout.removeAllViews();

            children.forEach(layout::addView);

            layout.invalidate();
        }

        public View addItem(CharSequence title, @DrawableRes int icon, @IdRes int menuId, int textColor, int lineColor) {
            return addMenuItem(MenuFragment.this, container, title, icon, menuId, textColor, lineColor);
        }

        /**
         * Row with id 0, so it has no listener callback; the caller sets a click handler on the
         * returned view.
         */
        public View addIconItem(CharSequence title, @DrawableRes int icon) {
            return addMenuItem(MenuFragment.this, container, title, icon, 0, textColor, lineColor);
        }

        /**
         * Resolves the string resource and uses the builder's own colors.
         */
        public View addStringItem(@StringRes int title, @DrawableRes int icon, @IdRes int menuId) {
            return addItem(getString(title), icon, menuId, textColor, lineColor);
        }

        public void addSeparator() {
            MenuFragment.addSeparator(MenuFragment.this, container);
        }

        /**
         * Builds a collapsible group. commit fills a sub-builder whose container is the group's
         * item list. If commit adds nothing, the group is dropped entirely. Otherwise tapping the
         * head toggles the group, and the toggle writes to this group's entry in the state tree.
         */
        public void addGroup(CharSequence title, @DrawableRes int icon, Consumer<MenuBuilder> commit) {
            final View item = getLayoutInflater().inflate(StyleIds.menuGroup, container, false);
            final ViewGroup group = item.findViewById(LupaGroupResourceIds.menuGroupItems);

            // The title text is the state key, so two groups with the same title share one
            // expanded flag, and a renamed group starts collapsed.
            final String groupKey = String.valueOf(title);
            MenuGroupState childState = state.children.get(groupKey);
            if (childState == null) {
                childState = new MenuGroupState();
                state.children.put(groupKey, childState);
            }

            final MenuBuilder subMenu = new MenuBuilder(MenuBuilder.this, group, childState);

            // The sub-builder runs before the head is set up, so an empty group can be skipped
            // before any view work is done.
            commit.accept(subMenu);

            // The inflated group view was never added to container, so returning leaves no trace
            // in the menu; the child state entry stays in the map.
            if (group.getChildCount() <= 0) {
                return;
            }

            final View head = item.findViewById(LupaGroupResourceIds.menuGroupHead);
            final TextView txtTitle = item.findViewById(LupaGroupResourceIds.menuGroupTitle);
            final View imgIcon = item.findViewById(LupaGroupResourceIds.menuGroupIcon);
            final View imgDown = item.findViewById(LupaGroupResourceIds.menuGroupArrowDown);
            final View iconBack = item.findViewById(LupaGroupResourceIds.menuGroupIconBack);
            final View imgRight = item.findViewById(LupaGroupResourceIds.menuGroupArrowRight);
            final View imgLeft = item.findViewById(LupaGroupResourceIds.menuGroupArrowLeft);

            final boolean hasIcon = icon != 0;
            if (icon != 0) {
                final ImageView icoIcon = (ImageView) imgIcon;
                icoIcon.setImageResource(icon);
                // Clears any tint from the layout so that the icon keeps its own colors.
                icoIcon.setImageTintList(null);
            }

            iconBack.setVisibility(hasIcon ? View.VISIBLE : View.GONE);

            // Stores the flag in the shared state and switches the visuals. Expanded shows the
            // items, the down and left arrows, a translucent black head and a black title.
            // Collapsed hides the items, shows the right arrow and the icon if there is one, and
            // restores the builder's text color.
            final Consumer<Boolean> updateState = (expended) -> {
                subMenu.state.expended = expended;
                imgIcon.setVisibility(!subMenu.state.expended && hasIcon ? View.VISIBLE : View.GONE);
                imgDown.setVisibility(subMenu.state.expended ? View.VISIBLE : View.GONE);
                imgRight.setVisibility(subMenu.state.expended ? View.GONE : View.VISIBLE);
                imgLeft.setVisibility(subMenu.state.expended ? View.VISIBLE : View.GONE);
                group.setVisibility(subMenu.state.expended ? View.VISIBLE : View.GONE);
                head.setBackgroundColor(subMenu.state.expended ? 0x18000000 : 0x00000000);
                txtTitle.setTextColor(subMenu.state.expended ? 0xff000000 : MenuBuilder.this.textColor);
            };


            head.setOnClickListener(v -> updateState.accept(!subMenu.state.expended));

            // Groups without an icon get " >" appended to the title text.
            if (hasIcon) {
                txtTitle.setText(title);
            } else {
                txtTitle.setText(TextUtils.concat(title, " >"));
            }

            // Applies the stored flag, so a group that was expanded stays expanded across rebuilds
            // and recreation.
            updateState.accept(subMenu.state.expended);

            container.addView(item);
        }
    }

    /**
     * Rebuilds every row from the current settings; it can run again to refresh, since commit
     * replaces the old rows.
     */
    public void updateMenu() {
        final MenuBuilder mainMenu = new MenuBuilder();

        // Guests see a fixed title with an empty email; other users see first and last name joined
        // by a space, plus their email.
        if (mainMenu.isGuest) {
            setHeader(getString(StringIds2.menuGuestTitle), "");
        } else {
            setHeader(model.getUserName() + " " + model.getUserLastName(), model.getUserEmail());
        }

        // Only the WHATSAPP feedback kind adds a row; it has id 0 and opens a dialog with the
        // configured URI instead of going through the listener.
        switch (model.feedbackKind.resolveDefault()) {
            default:
                break;
            case WHATSAPP:
                mainMenu.addStringItem(StringIds2.menuWhatsapp, DrawableIds.icWhatsapp, 0)
                        .setOnClickListener(v -> {
                            final String whatsappUri = model.whatsappUri.getValue();
                            Loggy.debug("MenuFragment", "updateMenu: [whatsapp] uri: [" + whatsappUri + "]");
                            mainMenu.activity.getScreenManager().showCustomDialog(whatsappUri, 0, "whatsapp");
                        });
                break;
        }

        mainMenu.addSeparator();

        // Guests get only a login row here. For other users, the order list row appears only when
        // its URI is non-empty.
        if (mainMenu.isGuest) {
            mainMenu.addStringItem(StringIds2.menuLogin, DrawableIds.icLogin, LupaGroupResourceIds.menuLogin);
        } else {
            if (!TextUtils.isEmpty(model.orderlistUri.getValue())) {
                mainMenu.addStringItem(StringIds2.menuOrderList, DrawableIds.icOrders, LupaGroupResourceIds.menuOrderList);
            }
            mainMenu.addStringItem(StringIds2.menuProjects, DrawableIds.icOrders, LupaGroupResourceIds.menuProjects);
            mainMenu.addStringItem(StringIds2.menuAccount, DrawableIds.icAccount, LupaGroupResourceIds.menuAccount);
            mainMenu.addStringItem(StringIds2.menuLogout, DrawableIds.icLogin, LupaGroupResourceIds.menuLogout);
        }

        // The calendar row needs three things: the native calendar enabled, the screen manager's
        // isSettingEnabled false, and a non-guest user.
        if (model.calendarNative.resolveEnabled() && !mainMenu.activity.getScreenManager().isSettingEnabled() && !mainMenu.isGuest) {
            mainMenu.addStringItem(StringIds2.menuCalendar, DrawableIds.icCalendar, LupaGroupResourceIds.menuCalendar);
        }


        mainMenu.addSeparator();

        final boolean hasBookTypes = model.showBooksPriceList.getValue();
        final boolean hasTileTypes = model.showTilesPriceList.getValue();
        final boolean hasMosaicTypes = model.showMosaicPriceList.getValue();
        final boolean hasHaggadahTypes = model.showHaggadotPriceList.getValue();
        final boolean hasCalendarTypes = model.showCalendarsPriceList.getValue();


        // The group and its separator are added only when at least one price list flag is on; each
        // flag adds one row inside the group, in a fixed order.
        if (hasBookTypes || hasCalendarTypes || hasHaggadahTypes || hasTileTypes || hasMosaicTypes) {
            mainMenu.addGroup(getString(StringIds2.menuPriceList), DrawableIds.icPriceList, groupBuilder -> {
                if (hasBookTypes) {
                    groupBuilder.addStringItem(StringIds2.menuBooksPriceList, DrawableIds.icPriceList, LupaGroupResourceIds.menuBooksPriceList);
                }

                if (hasTileTypes) {
                    groupBuilder.addStringItem(StringIds2.menuTilesPriceList, DrawableIds.icPriceList, LupaGroupResourceIds.menuTilesPriceList);
                }

                if (hasMosaicTypes) {
                    groupBuilder.addStringItem(StringIds2.menuMosaicPriceList, DrawableIds.icPriceList, LupaGroupResourceIds.menuMosaicPriceList);
                }

                if (hasHaggadahTypes) {
                    groupBuilder.addStringItem(StringIds2.menuHaggadotPriceList, DrawableIds.icPriceList, LupaGroupResourceIds.menuHaggadotPriceList);
                }

                if (hasCalendarTypes) {
                    groupBuilder.addStringItem(StringIds2.menuCalendarsPriceList, DrawableIds.icPriceList, LupaGroupResourceIds.menuCalendarsPriceList);
                }
            });

            mainMenu.addSeparator();
        }

        // With the drawer locked there is no basket row or separator, and later setBasketCount
        // calls only log.
        if (!mainMenu.activity.getScreenManager().lockDrawer()) {
            mainMenu.addStringItem(StringIds2.menuBasket, DrawableIds.icBasket, LupaGroupResourceIds.menuBasket);

            // This runs before commit, so it looks in the previous menu; on the first build that
            // menu is empty and the call only logs.
            setBasketCount(mainMenu.activity.getBasketCount());

            mainMenu.addSeparator();
        }

        mainMenu.addStringItem(StringIds2.menuContact, DrawableIds.icContact, LupaGroupResourceIds.menuContact);

        // License items come from settings; only a version-bearing record adds rows.
        final LicenseInfo licenseInfo = model.licenseInfo.read();

        // Each item kind that has an item adds an icon row, in enum order. The row opens that
        // item's URI in a dialog tagged "menu: " plus the kind's code.
        if (licenseInfo.hasVersion()) {
            Arrays.stream(LicenseInfo.ItemKind.values())
                    .map(r -> Pair.create(r, licenseInfo.getItem(r)))
                    .filter(r -> r.second != null)
                    .forEach(r ->
                            mainMenu.addIconItem(
                                    r.second.title,
                                    r.first.menuIcon
                            ).setOnClickListener(v -> mainMenu.activity.getScreenManager()
                                    .showCustomDialog(r.second.uri, 0, "menu: " + r.first.code)
                            )

                    );
        }

        mainMenu.addStringItem(StringIds2.menuTerms, DrawableIds.icTerms, LupaGroupResourceIds.menuTerms);

        mainMenu.addSeparator();
        mainMenu.addStringItem(StringIds2.menuSettings, DrawableIds.icSettings, LupaGroupResourceIds.menuSettings);
        mainMenu.addSeparator();
        // The left-to-right mark keeps the version text in order in right-to-left layouts.
        mainMenu.addIconItem(getString(StringIds2.menuVersion, "\u200e" + app.getVersionName()), DrawableIds.icVersion)
                .setOnLongClickListener(v -> {
                    ((MainActivity) getActivity()).onItemClick(LupaGroupResourceIds.menuDebug);
                    // A long press on the version row passes the debug id to the activity's
                    // onItemClick; returning true marks the press as handled, so no tap fires
                    // after it.
                    return true;
                });

        // Until this point every row sits in the detached container; this moves them into the
        // visible layout.
        mainMenu.commit();
        // The count set while building went to the previous menu's item; the new one shows it now.
        setBasketCount(mainMenu.activity.getBasketCount());
    }

    /**
     * Restores the group state tree saved under the key used in onSaveInstanceState, and falls
     * back to an all-collapsed root when there is none.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws unless the application is a LupaApplication.
        app = (LupaApplication) getActivity().getApplication();
        model = app.getSettings();

        if (savedInstanceState != null) {
            groupState = (MenuGroupState) savedInstanceState.getSerializable("SAVE_MENU_GROUP");
        }

        if (groupState == null) {
            groupState = new MenuGroupState();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(StyleIds.fragmentMenu, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this same key, so expanded groups survive recreation.
        outState.putSerializable("SAVE_MENU_GROUP", groupState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu is built here because commit, setHeader and setBasketCount all look up views
        // inside the fragment's view.
        updateMenu();
    }


}
