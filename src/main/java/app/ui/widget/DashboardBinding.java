/*
 * Wraps one inflated layout in a holder of typed view fields. The static inflate method inflates
 * the layout with no parent, looks up each required view by id in a fixed order and passes them
 * all to the constructor; the constructor then finds a further group of views by id on its own.
 * The first required id that comes back null ends the chain with a NullPointerException naming
 * that id, so a binding returned by inflate has every constructor argument non-null. Some child
 * groups are wrapped in their own binding objects before the outer binding exists: two progress
 * rows, four banners, a scroll card and a top hub row. All fields are final, and the getters hand
 * back stored fields under other names, with two pairs of getters sharing one view each.
 */
package app.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.fenvevia.qiangu.launcher.OutlinedTextClock;
import com.fenvevia.qiangu.launcher.OutlinedTextView;
import com.fenvevia.qiangu.launcher.R;
import com.fenvevia.qiangu.launcher.engine.EngineGaugeView;
import com.fenvevia.qiangu.launcher.lyric.LyricPassThroughFrameLayout;
import com.fenvevia.qiangu.launcher.main.dock.DesktopDockCardsScrollView;
import com.fenvevia.qiangu.launcher.main.dock.DesktopDockReorderRowLayout;
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderGridLayout;
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderRowLayout;
import com.google.android.material.card.MaterialCardView;

public final class DashboardBinding {
    /**
     * Root of the inflated tree. Inflate casts it to ConstraintLayout only in the final return,
     * after every required lookup has succeeded, and the constructor runs its own id lookups on
     * it.
     */
    public final ConstraintLayout rootView;
    /**
     * Wraps the first progress row together with that row's ProgressBar and TextView children.
     * Inflate builds it as soon as all three are found, before any later view is checked, so the
     * object can exist for a tree that inflate then rejects.
     */
    public final ProgressRowBinding primaryProgressRow;
    /**
     * Same shape as primaryProgressRow, built from the second row's id and its own two child ids,
     * which differ from the first row's child ids.
     */
    public final ProgressRowBinding secondaryProgressRow;
    public final LinearLayout leftPanel;
    public final LinearLayout rightPanel;
    /**
     * Seven cards, cardFirst through cardSeventh, are each required and each has a getter;
     * cardFifth is returned under two getter names.
     */
    public final MaterialCardView cardFirst;
    public final MaterialCardView cardSecond;
    public final MaterialCardView cardThird;
    public final MaterialCardView cardFourth;
    public final MaterialCardView cardFifth;
    public final MaterialCardView cardSixth;
    public final MaterialCardView cardSeventh;
    /**
     * The only root-level view bound as DesktopDockReorderRowLayout. Inflate's cast throws
     * ClassCastException if the view at that id has another class, rather than the missing-view
     * exception.
     */
    public final DesktopDockReorderRowLayout dockRow;
    /**
     * All four bottom cards are required MaterialCardViews, and the four getters after the dock
     * row getter return them in order one through four.
     */
    public final MaterialCardView bottomCardOne;
    public final MaterialCardView bottomCardTwo;
    public final MaterialCardView bottomCardThree;
    public final MaterialCardView bottomCardFour;
    /**
     * The four banner fields share AdbBannerBinding. Each is created by AdbBannerBinding.bind on
     * its container right after that container is found, so bind has already run for earlier
     * banners when a later lookup fails and inflate throws.
     */
    public final AdbBannerBinding stateHolderOne;
    public final AdbBannerBinding stateHolderTwo;
    public final AdbBannerBinding stateHolderThree;
    /**
     * Built from the card view itself, cast to MaterialCardView, plus its ScrollView and one
     * TextView child. Inflate also requires four more TextView children of the card that this
     * binding does not hold.
     */
    public final ScrollCardBinding dockPanel;
    public final AdbBannerBinding stateHolderFour;
    /**
     * Holds only the row container cast to TopHubReorderRowLayout, although inflate requires two
     * children of that container to exist before it builds this binding.
     */
    public final TopHubRowBinding topHubSearchRow;
    /**
     * First label, text and ProgressBar trio, checked right after the top hub row and two
     * presence-only lookups; the second trio follows in the same order. None of the six has a
     * getter.
     */
    public final TextView statOneLabel;
    public final TextView statOneText;
    public final ProgressBar stat1;
    public final TextView statTwoLabel;
    public final TextView statTwoText;
    public final ProgressBar stat2;
    /**
     * textOne through textFour are plain TextViews checked after the second stat trio; none of
     * them has a getter.
     */
    public final TextView textOne;
    public final TextView textTwo;
    public final TextView textThree;
    public final TextView textFour;
    public final EngineGaugeView gaugeLeft;
    public final EngineGaugeView gaugeRight;
    /**
     * The three ImageButtons have no getters, so other code reaches them only through these
     * fields.
     */
    public final ImageButton buttonOne;
    public final ImageButton buttonTwo;
    public final ImageButton buttonThree;
    /**
     * Sixteen required ImageViews; only iconTwo, iconThree and iconSixteen are returned by
     * getters.
     */
    public final ImageView iconOne;
    public final ImageView iconTwo;
    public final ImageView iconThree;
    public final ImageView iconFour;
    public final ImageView iconFive;
    public final ImageView iconSix;
    public final ImageView iconSeven;
    public final ImageView iconEight;
    public final ImageView iconNine;
    public final ImageView iconTen;
    public final ImageView iconEleven;
    public final ImageView iconTwelve;
    public final ImageView iconThirteen;
    public final ImageView iconFourteen;
    public final ImageView iconFifteen;
    public final ImageView iconSixteen;
    /**
     * Eleven required LinearLayout rows; rowEleven is the only one with a getter,
     * getShortcutContainer.
     */
    public final LinearLayout rowOne;
    public final LinearLayout rowTwo;
    public final LinearLayout rowThree;
    public final LinearLayout rowFour;
    public final LinearLayout rowFive;
    public final LinearLayout rowSix;
    /**
     * The one MaterialCardView among the rows, looked up after the presence-only check that
     * follows rowSix and before rowSeven.
     */
    public final MaterialCardView slotCard;
    public final LinearLayout rowSeven;
    public final LinearLayout rowEight;
    public final LinearLayout rowNine;
    public final LinearLayout rowTen;
    public final LinearLayout rowEleven;
    public final HorizontalScrollView cardsScroll;
    public final DesktopDockCardsScrollView dockCardsScroll;
    /**
     * A plain TextView looked up just before the OutlinedTextClock; only the clock has a getter.
     */
    public final TextView clockLabel;
    public final OutlinedTextClock clock;
    public final OutlinedTextView outlinedTitle;
    /**
     * textFive through textTwentyOne have no getters. The six TextViews after them, textTwentyTwo
     * through textTwentySeven, are the ones the weather getters return.
     */
    public final TextView textFive;
    public final TextView textSix;
    public final TextView textSeven;
    public final OutlinedTextView outlinedSubtitle;
    public final TextView textEight;
    public final TextView textNine;
    public final TextView textTen;
    public final TextView textEleven;
    public final TextView textTwelve;
    public final TextView textThirteen;
    public final TextView textFourteen;
    public final TextView textFifteen;
    public final TextView textSixteen;
    public final TextView textSeventeen;
    public final TextView textEighteen;
    public final TextView textNineteen;
    public final TextView textTwenty;
    public final TextView textTwentyOne;
    public final TextView textTwentyTwo;
    public final TextView textTwentyThree;
    public final TextView textTwentyFour;
    public final TextView textTwentyFive;
    public final TextView textTwentySix;
    public final TextView textTwentySeven;
    public final ViewFlipper flipper;
    /**
     * Typed as plain View because inflate looks it up without a cast, so any view class at that id
     * is accepted. getWeatherBackground returns it.
     */
    public final View divider;
    /**
     * Views of the desktop layout that the inflate lookup below does not bind; they are found by
     * id when the binding is built.
     */
    public final View albumClickTarget;
    /**
     * Unlike the fields filled from constructor arguments, each field from albumClickTarget down
     * can be null. findViewById returns null when no view under rootView has the id, and nothing
     * here checks the result.
     */
    public final ImageView activityIcon;
    public final ImageView ivKugouAlbumAmbience;
    public final ImageView ivKugouEqStatus;
    public final ImageView ivKugouSourceBadge;
    public final View layoutKugouSourceBadge;
    /**
     * findViewById is generic, so this assignment casts to LinearLayout in the constructor; a view
     * of another class at this id throws ClassCastException there. The same holds for summaryCard
     * and the other typed fields in this group.
     */
    public final LinearLayout llWeatherDays;
    /**
     * Typed as plain View, so any view class with this id is accepted; code that needs a specific
     * type must cast it.
     */
    public final View shortcutBar;
    public final View shortcutRecycler;
    public final MaterialCardView summaryCard;
    public final TextView tvKugouLyricToggle;
    public final TextView tvKugouTitle;
    /**
     * Stores each argument as given, with no null or type checks, then searches rootView for the
     * twelve ids of the field group above. rootView must be non-null or those lookups throw
     * NullPointerException. When the call comes from inflate, every argument has already been
     * checked non-null; a direct caller gets no such check.
     */
    public DashboardBinding(ConstraintLayout rootView, ProgressRowBinding primaryProgressRow, ProgressRowBinding secondaryProgressRow, LinearLayout leftPanel, LinearLayout rightPanel, MaterialCardView cardFirst, MaterialCardView cardSecond, MaterialCardView cardThird, MaterialCardView cardFourth, MaterialCardView cardFifth, MaterialCardView cardSixth, MaterialCardView cardSeventh, DesktopDockReorderRowLayout dockRow, MaterialCardView bottomCardOne, MaterialCardView bottomCardTwo, MaterialCardView bottomCardThree, MaterialCardView bottomCardFour, AdbBannerBinding stateHolderOne, AdbBannerBinding stateHolderTwo, AdbBannerBinding stateHolderThree, ScrollCardBinding dockPanel, AdbBannerBinding stateHolderFour, TopHubRowBinding topHubSearchRow, TextView statOneLabel, TextView statOneText, ProgressBar stat1, TextView statTwoLabel, TextView statTwoText, ProgressBar stat2, TextView textOne, TextView textTwo, TextView textThree, TextView textFour, EngineGaugeView gaugeLeft, EngineGaugeView gaugeRight, ImageButton buttonOne, ImageButton buttonTwo, ImageButton buttonThree, ImageView iconOne, ImageView iconTwo, ImageView iconThree, ImageView iconFour, ImageView iconFive, ImageView iconSix, ImageView iconSeven, ImageView iconEight, ImageView iconNine, ImageView iconTen, ImageView iconEleven, ImageView iconTwelve, ImageView iconThirteen, ImageView iconFourteen, ImageView iconFifteen, ImageView iconSixteen, LinearLayout rowOne, LinearLayout rowTwo, LinearLayout rowThree, LinearLayout rowFour, LinearLayout rowFive, LinearLayout rowSix, MaterialCardView slotCard, LinearLayout rowSeven, LinearLayout rowEight, LinearLayout rowNine, LinearLayout rowTen, LinearLayout rowEleven, HorizontalScrollView cardsScroll, DesktopDockCardsScrollView dockCardsScroll, TextView clockLabel, OutlinedTextClock clock, OutlinedTextView outlinedTitle, TextView textFive, TextView textSix, TextView textSeven, OutlinedTextView outlinedSubtitle, TextView textEight, TextView textNine, TextView textTen, TextView textEleven, TextView textTwelve, TextView textThirteen, TextView textFourteen, TextView textFifteen, TextView textSixteen, TextView textSeventeen, TextView textEighteen, TextView textNineteen, TextView textTwenty, TextView textTwentyOne, TextView textTwentyTwo, TextView textTwentyThree, TextView textTwentyFour, TextView textTwentyFive, TextView textTwentySix, TextView textTwentySeven, ViewFlipper flipper, View divider) {
        this.rootView = rootView;
        this.primaryProgressRow = primaryProgressRow;
        this.secondaryProgressRow = secondaryProgressRow;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.cardFirst = cardFirst;
        this.cardSecond = cardSecond;
        this.cardThird = cardThird;
        this.cardFourth = cardFourth;
        this.cardFifth = cardFifth;
        this.cardSixth = cardSixth;
        this.cardSeventh = cardSeventh;
        this.dockRow = dockRow;
        this.bottomCardOne = bottomCardOne;
        this.bottomCardTwo = bottomCardTwo;
        this.bottomCardThree = bottomCardThree;
        this.bottomCardFour = bottomCardFour;
        this.stateHolderOne = stateHolderOne;
        this.stateHolderTwo = stateHolderTwo;
        this.stateHolderThree = stateHolderThree;
        this.dockPanel = dockPanel;
        this.stateHolderFour = stateHolderFour;
        this.topHubSearchRow = topHubSearchRow;
        this.statOneLabel = statOneLabel;
        this.statOneText = statOneText;
        this.stat1 = stat1;
        this.statTwoLabel = statTwoLabel;
        this.statTwoText = statTwoText;
        this.stat2 = stat2;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
        this.gaugeLeft = gaugeLeft;
        this.gaugeRight = gaugeRight;
        this.buttonOne = buttonOne;
        this.buttonTwo = buttonTwo;
        this.buttonThree = buttonThree;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;
        this.iconFour = iconFour;
        this.iconFive = iconFive;
        this.iconSix = iconSix;
        this.iconSeven = iconSeven;
        this.iconEight = iconEight;
        this.iconNine = iconNine;
        this.iconTen = iconTen;
        this.iconEleven = iconEleven;
        this.iconTwelve = iconTwelve;
        this.iconThirteen = iconThirteen;
        this.iconFourteen = iconFourteen;
        this.iconFifteen = iconFifteen;
        this.iconSixteen = iconSixteen;
        this.rowOne = rowOne;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.rowFour = rowFour;
        this.rowFive = rowFive;
        this.rowSix = rowSix;
        this.slotCard = slotCard;
        this.rowSeven = rowSeven;
        this.rowEight = rowEight;
        this.rowNine = rowNine;
        this.rowTen = rowTen;
        this.rowEleven = rowEleven;
        this.cardsScroll = cardsScroll;
        this.dockCardsScroll = dockCardsScroll;
        this.clockLabel = clockLabel;
        this.clock = clock;
        this.outlinedTitle = outlinedTitle;
        this.textFive = textFive;
        this.textSix = textSix;
        this.textSeven = textSeven;
        this.outlinedSubtitle = outlinedSubtitle;
        this.textEight = textEight;
        this.textNine = textNine;
        this.textTen = textTen;
        this.textEleven = textEleven;
        this.textTwelve = textTwelve;
        this.textThirteen = textThirteen;
        this.textFourteen = textFourteen;
        this.textFifteen = textFifteen;
        this.textSixteen = textSixteen;
        this.textSeventeen = textSeventeen;
        this.textEighteen = textEighteen;
        this.textNineteen = textNineteen;
        this.textTwenty = textTwenty;
        this.textTwentyOne = textTwentyOne;
        this.textTwentyTwo = textTwentyTwo;
        this.textTwentyThree = textTwentyThree;
        this.textTwentyFour = textTwentyFour;
        this.textTwentyFive = textTwentyFive;
        this.textTwentySix = textTwentySix;
        this.textTwentySeven = textTwentySeven;
        this.flipper = flipper;
        this.divider = divider;
        // View.findViewById checks rootView itself and then its descendants, returning the first
        // match or null. A missing id here leaves the field null instead of failing the way a
        // missing required id fails in inflate.
        this.albumClickTarget = rootView.findViewById(R.id.album_click_target);
        this.activityIcon = rootView.findViewById(R.id.activity_icon);
        this.ivKugouAlbumAmbience = rootView.findViewById(R.id.iv_kugou_album_ambience);
        this.ivKugouEqStatus = rootView.findViewById(R.id.iv_kugou_eq_status);
        this.ivKugouSourceBadge = rootView.findViewById(R.id.iv_kugou_source_badge);
        this.layoutKugouSourceBadge = rootView.findViewById(R.id.layout_kugou_source_badge);
        this.llWeatherDays = rootView.findViewById(R.id.ll_weather_days);
        this.shortcutBar = rootView.findViewById(R.id.shortcut_bar);
        this.shortcutRecycler = rootView.findViewById(R.id.shortcut_recycler);
        this.summaryCard = rootView.findViewById(R.id.summary_card);
        this.tvKugouLyricToggle = rootView.findViewById(R.id.tv_kugou_lyric_toggle);
        this.tvKugouTitle = rootView.findViewById(R.id.tv_kugou_title);
    }


    // The names the desktop code uses for the views bound above.
    public ConstraintLayout getRoot() {
        // Returns the same instance as getRootLayout. No getter here does a lookup, so repeated
        // calls always return the object stored at construction.
        return rootView;
    }

    public ConstraintLayout getRootLayout() {
        return rootView;
    }

    /**
     * Maps the column name to leftPanel and the row name in the next getter to rightPanel; both
     * are the LinearLayouts inflate checks right after the two progress rows.
     */
    public LinearLayout getBottomDockColumn() {
        return leftPanel;
    }

    public LinearLayout getBottomDockRow() {
        return rightPanel;
    }

    /**
     * This getter and the next three return cardFirst through cardFourth in order.
     */
    public MaterialCardView getCardApps() {
        return cardFirst;
    }

    public MaterialCardView getCardEngine() {
        return cardSecond;
    }

    public MaterialCardView getCardHome() {
        return cardThird;
    }

    public MaterialCardView getCardJourney() {
        return cardFourth;
    }

    /**
     * Returns cardFifth, the same instance as the next getter, so a change made through one name
     * shows through the other.
     */
    public MaterialCardView getFifthCard() {
        return cardFifth;
    }

    public MaterialCardView getCardKugouMusicTest() {
        return cardFifth;
    }

    public MaterialCardView getCardNavStatusStrip() {
        return cardSixth;
    }

    public MaterialCardView getCardOemDesktop() {
        return cardSeventh;
    }

    /**
     * Returns dockRow, the one DesktopDockReorderRowLayout, under a name that says card row.
     */
    public DesktopDockReorderRowLayout getCardRow() {
        return dockRow;
    }

    /**
     * The next four getters return bottomCardOne through bottomCardFour in that order.
     */
    public MaterialCardView getCardSetting() {
        return bottomCardOne;
    }

    public MaterialCardView getCardTyre() {
        return bottomCardTwo;
    }

    public MaterialCardView getCardWeather() {
        return bottomCardThree;
    }

    public MaterialCardView getCardWork() {
        return bottomCardFour;
    }

    /**
     * The banner getters return stateHolderOne, stateHolderTwo and stateHolderFour.
     * stateHolderThree has no getter and is reachable only through its public field.
     */
    public AdbBannerBinding getDesktopAdbConnectBanner() {
        return stateHolderOne;
    }

    public AdbBannerBinding getDesktopColdStartBanner() {
        return stateHolderTwo;
    }

    public AdbBannerBinding getDesktopStatusHintBanner() {
        return stateHolderFour;
    }

    public TopHubRowBinding getTopHubRow() {
        return topHubSearchRow;
    }

    /**
     * iconTwo and iconThree back the two status getters here, and iconSixteen backs the weather
     * icon getter below.
     */
    public ImageView getIvDesktopNavA11yStatus() {
        return iconTwo;
    }

    public ImageView getIvDesktopNavAdbStatus() {
        return iconThree;
    }

    public ImageView getIvWeatherIcon() {
        return iconSixteen;
    }

    /**
     * Returns rowEleven, the LinearLayout inflate looks up just before cardsScroll, which the next
     * getter returns.
     */
    public LinearLayout getShortcutContainer() {
        return rowEleven;
    }

    public HorizontalScrollView getShortcutScroll() {
        return cardsScroll;
    }

    public DesktopDockCardsScrollView getSvDockCards() {
        return dockCardsScroll;
    }

    public OutlinedTextClock getTvClock() {
        return clock;
    }

    /**
     * The date and lunar getters return the two OutlinedTextView fields, outlinedTitle and
     * outlinedSubtitle, rather than plain TextViews.
     */
    public OutlinedTextView getTvDate() {
        return outlinedTitle;
    }

    public OutlinedTextView getTvLunar() {
        return outlinedSubtitle;
    }

    /**
     * The six weather text getters return textTwentyTwo through textTwentySeven in order. These
     * are the last six TextViews inflate looks up before the flipper.
     */
    public TextView getTvWeatherAlert() {
        return textTwentyTwo;
    }

    public TextView getTvWeatherCity() {
        return textTwentyThree;
    }

    public TextView getTvWeatherMax() {
        return textTwentyFour;
    }

    public TextView getTvWeatherMin() {
        return textTwentyFive;
    }

    public TextView getTvWeatherTemp() {
        return textTwentySix;
    }

    public TextView getTvWeatherText() {
        return textTwentySeven;
    }

    public ViewFlipper getVfKugouAlbum() {
        return flipper;
    }

    public View getWeatherBackground() {
        return divider;
    }

    /**
     * Inflates the layout, checks every required id in a fixed order, and returns a binding only
     * if all of them are found. The first null lookup ends the chain with a NullPointerException
     * whose message names that id, and a view of the wrong class ends it with ClassCastException
     * at its cast.
     */
    public static DashboardBinding inflate(LayoutInflater inflater) {
        // With a null parent, LayoutInflater does not turn the root element's layout_ attributes
        // into LayoutParams, and with attachToRoot false nothing is added anywhere. The caller
        // must add getRoot() to a container, which then supplies the params.
        View rootView = inflater.inflate(2131492893, null, false);
        // i holds the id of the root-level lookup in progress. Each step assigns it just before
        // calling findChildViewById, so when a lookup returns null and control falls out of the
        // nested ifs, the last throw reports exactly that id. It starts at the first row's id so a
        // missing first row is reported too.
        int i = 2131296271;
        // findChildViewById returns null when the id is not found. It searches the children of the
        // given view and their descendants, but does not match the given view itself.
        View primaryRow = ViewBindings.findChildViewById(rootView, 2131296271);
        // Every break missing jumps to the last two lines of the method, which report i. Only the
        // innermost branch returns. The two progress rows, the dock panel and the top hub row each
        // have their own throw inside this block, which names a child id instead of i.
        missing: {
            if (primaryRow != null) {
                // primaryId starts at the first child id and is moved to the next one before each
                // child lookup. If primaryBar is null the message names 2131297288; if only
                // primaryText is null it names 2131297762.
                int primaryId = 2131297288;
                ProgressBar primaryBar = (ProgressBar) ViewBindings.findChildViewById(primaryRow, 2131297288);
                if (primaryBar != null) {
                    primaryId = 2131297762;
                    TextView primaryText = (TextView) ViewBindings.findChildViewById(primaryRow, 2131297762);
                    if (primaryText != null) {
                        // The row view is cast to LinearLayout here, so a row of another class
                        // fails with ClassCastException rather than with the missing-view
                        // exception.
                        ProgressRowBinding primaryProgressRow = new ProgressRowBinding((LinearLayout) primaryRow, primaryBar, primaryText);
                        // From here i tracks the root-level chain again; primaryId only matters
                        // inside the first row's group.
                        i = 2131296272;
                        View secondaryRow = ViewBindings.findChildViewById(rootView, 2131296272);
                        if (secondaryRow != null) {
                            // Same pattern as primaryId, using the second row's own child ids. A
                            // missing child here is reported by the throw right after this group,
                            // not by the last one.
                            int secondaryId = 2131297289;
                            ProgressBar secondaryBar = (ProgressBar) ViewBindings.findChildViewById(secondaryRow, 2131297289);
                            if (secondaryBar != null) {
                                secondaryId = 2131297763;
                                TextView secondaryText = (TextView) ViewBindings.findChildViewById(secondaryRow, 2131297763);
                                if (secondaryText != null) {
                                    ProgressRowBinding secondaryProgressRow = new ProgressRowBinding((LinearLayout) secondaryRow, secondaryBar, secondaryText);
                                    i = 2131296365;
                                    // A null result for any lookup from leftPanel down to the dock
                                    // panel container reaches the break that follows the secondary
                                    // row's group, and so the last throw with i.
                                    LinearLayout leftPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131296365);
                                    if (leftPanel != null) {
                                    i = 2131296366;
                                    LinearLayout rightPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131296366);
                                    if (rightPanel != null) {
                                    i = 2131296611;
                                    MaterialCardView cardFirst = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296611);
                                    if (cardFirst != null) {
                                    i = 2131296622;
                                    MaterialCardView cardSecond = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296622);
                                    if (cardSecond != null) {
                                    i = 2131296624;
                                    MaterialCardView cardThird = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296624);
                                    if (cardThird != null) {
                                    i = 2131296625;
                                    MaterialCardView cardFourth = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296625);
                                    if (cardFourth != null) {
                                    i = 2131296626;
                                    MaterialCardView cardFifth = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296626);
                                    if (cardFifth != null) {
                                    i = 2131296633;
                                    MaterialCardView cardSixth = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296633);
                                    if (cardSixth != null) {
                                    i = 2131296634;
                                    MaterialCardView cardSeventh = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296634);
                                    if (cardSeventh != null) {
                                    i = 2131296638;
                                    DesktopDockReorderRowLayout dockRow = (DesktopDockReorderRowLayout) ViewBindings.findChildViewById(rootView, 2131296638);
                                    if (dockRow != null) {
                                    i = 2131296639;
                                    MaterialCardView bottomCardOne = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296639);
                                    if (bottomCardOne != null) {
                                    i = 2131296648;
                                    MaterialCardView bottomCardTwo = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296648);
                                    if (bottomCardTwo != null) {
                                    i = 2131296649;
                                    MaterialCardView bottomCardThree = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296649);
                                    if (bottomCardThree != null) {
                                    i = 2131296650;
                                    MaterialCardView bottomCardFour = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131296650);
                                    if (bottomCardFour != null) {
                                    i = 2131296717;
                                    View stateHolderOneView = ViewBindings.findChildViewById(rootView, 2131296717);
                                    if (stateHolderOneView != null) {
                                    // bind runs as soon as the container is found, before any
                                    // later id is checked. A banner binding can therefore be
                                    // created for a tree that inflate goes on to reject.
                                    AdbBannerBinding stateHolderOne = AdbBannerBinding.bind(stateHolderOneView);
                                    i = 2131296719;
                                    View stateHolderTwoView = ViewBindings.findChildViewById(rootView, 2131296719);
                                    if (stateHolderTwoView != null) {
                                    AdbBannerBinding stateHolderTwo = AdbBannerBinding.bind(stateHolderTwoView);
                                    i = 2131296720;
                                    // Presence check only: the layout must contain this view as a
                                    // LyricPassThroughFrameLayout, but the result is discarded and
                                    // no field holds it.
                                    if ((LyricPassThroughFrameLayout) ViewBindings.findChildViewById(rootView, 2131296720) != null) {
                                    i = 2131296721;
                                    View stateHolderThreeView = ViewBindings.findChildViewById(rootView, 2131296721);
                                    if (stateHolderThreeView != null) {
                                    AdbBannerBinding stateHolderThree = AdbBannerBinding.bind(stateHolderThreeView);
                                    i = 2131296722;
                                    // Another presence-only check, this time for a FrameLayout;
                                    // the next root-level id is the dock panel container.
                                    if ((FrameLayout) ViewBindings.findChildViewById(rootView, 2131296722) != null) {
                                    i = 2131296724;
                                    View dockPanelView = ViewBindings.findChildViewById(rootView, 2131296724);
                                    if (dockPanelView != null) {
                                    // dockPanelId tracks the child of the dock panel being looked
                                    // up. It starts with the first of two TextViews that must
                                    // exist before the container is even cast.
                                    int dockPanelId = 2131296417;
                                    if ((TextView) ViewBindings.findChildViewById(dockPanelView, 2131296417) != null) {
                                    dockPanelId = 2131296418;
                                    if ((TextView) ViewBindings.findChildViewById(dockPanelView, 2131296418) != null) {
                                    // The container is cast to MaterialCardView only after its
                                    // first two TextView children are found. A container of the
                                    // wrong class that also lacks those children therefore reports
                                    // the missing child, not a ClassCastException.
                                    MaterialCardView dockPanelCard = (MaterialCardView) dockPanelView;
                                    dockPanelId = 2131297390;
                                    ScrollView dockPanelScroll = (ScrollView) ViewBindings.findChildViewById(dockPanelView, 2131297390);
                                    if (dockPanelScroll != null) {
                                    dockPanelId = 2131297805;
                                    TextView dockPanelText = (TextView) ViewBindings.findChildViewById(dockPanelView, 2131297805);
                                    if (dockPanelText != null) {
                                    dockPanelId = 2131297806;
                                    // This child and the next must exist, but neither is passed to
                                    // the ScrollCardBinding.
                                    if ((TextView) ViewBindings.findChildViewById(dockPanelView, 2131297806) != null) {
                                    dockPanelId = 2131297807;
                                    if ((TextView) ViewBindings.findChildViewById(dockPanelView, 2131297807) != null) {
                                    // The binding keeps the card, its ScrollView and the TextView
                                    // found right after the scroll. The two TextViews checked
                                    // before the cast and the two checked just above are not
                                    // passed in.
                                    ScrollCardBinding dockPanel = new ScrollCardBinding(dockPanelCard, dockPanelScroll, dockPanelText);
                                    i = 2131296725;
                                    View stateHolderFourView = ViewBindings.findChildViewById(rootView, 2131296725);
                                    if (stateHolderFourView != null) {
                                    AdbBannerBinding stateHolderFour = AdbBannerBinding.bind(stateHolderFourView);
                                    // i moves on to the top hub container. A null result here,
                                    // like a null stateHolderFourView, leaves through the break
                                    // that follows the top hub group.
                                    i = 2131296728;
                                    View topHubView = ViewBindings.findChildViewById(rootView, 2131296728);
                                    if (topHubView != null) {
                                    // topHubId starts at the first of the two required children.
                                    // The first is checked as a TopHubReorderRowLayout and the
                                    // second as a TopHubReorderGridLayout.
                                    int topHubId = 2131296726;
                                    if ((TopHubReorderRowLayout) ViewBindings.findChildViewById(topHubView, 2131296726) != null) {
                                    topHubId = 2131296727;
                                    if ((TopHubReorderGridLayout) ViewBindings.findChildViewById(topHubView, 2131296727) != null) {
                                    // The container itself is cast to TopHubReorderRowLayout for
                                    // the binding; its two children are required but not passed
                                    // in.
                                    TopHubRowBinding topHubSearchRow = new TopHubRowBinding((TopHubReorderRowLayout) topHubView);
                                    i = 2131296730;
                                    // Two presence checks with no stored result: the view at this
                                    // id may be of any class, while the next one must be a
                                    // LinearLayout.
                                    if (ViewBindings.findChildViewById(rootView, 2131296730) != null) {
                                    i = 2131296742;
                                    if ((LinearLayout) ViewBindings.findChildViewById(rootView, 2131296742) != null) {
                                    i = 2131296770;
                                    TextView statOneLabel = (TextView) ViewBindings.findChildViewById(rootView, 2131296770);
                                    if (statOneLabel != null) {
                                    i = 2131296771;
                                    TextView statOneText = (TextView) ViewBindings.findChildViewById(rootView, 2131296771);
                                    if (statOneText != null) {
                                    i = 2131296772;
                                    ProgressBar stat1 = (ProgressBar) ViewBindings.findChildViewById(rootView, 2131296772);
                                    if (stat1 != null) {
                                    i = 2131296773;
                                    TextView statTwoLabel = (TextView) ViewBindings.findChildViewById(rootView, 2131296773);
                                    if (statTwoLabel != null) {
                                    i = 2131296774;
                                    TextView statTwoText = (TextView) ViewBindings.findChildViewById(rootView, 2131296774);
                                    if (statTwoText != null) {
                                    i = 2131296775;
                                    ProgressBar stat2 = (ProgressBar) ViewBindings.findChildViewById(rootView, 2131296775);
                                    if (stat2 != null) {
                                    i = 2131296776;
                                    TextView textOne = (TextView) ViewBindings.findChildViewById(rootView, 2131296776);
                                    if (textOne != null) {
                                    i = 2131296777;
                                    TextView textTwo = (TextView) ViewBindings.findChildViewById(rootView, 2131296777);
                                    if (textTwo != null) {
                                    i = 2131296778;
                                    TextView textThree = (TextView) ViewBindings.findChildViewById(rootView, 2131296778);
                                    if (textThree != null) {
                                    i = 2131296779;
                                    TextView textFour = (TextView) ViewBindings.findChildViewById(rootView, 2131296779);
                                    if (textFour != null) {
                                    i = 2131296800;
                                    // Presence-only FrameLayout check between the four text views
                                    // and the two gauges.
                                    if ((FrameLayout) ViewBindings.findChildViewById(rootView, 2131296800) != null) {
                                    i = 2131296811;
                                    EngineGaugeView gaugeLeft = (EngineGaugeView) ViewBindings.findChildViewById(rootView, 2131296811);
                                    if (gaugeLeft != null) {
                                    i = 2131296812;
                                    EngineGaugeView gaugeRight = (EngineGaugeView) ViewBindings.findChildViewById(rootView, 2131296812);
                                    if (gaugeRight != null) {
                                    i = 2131296832;
                                    ImageButton buttonOne = (ImageButton) ViewBindings.findChildViewById(rootView, 2131296832);
                                    if (buttonOne != null) {
                                    i = 2131296833;
                                    ImageButton buttonTwo = (ImageButton) ViewBindings.findChildViewById(rootView, 2131296833);
                                    if (buttonTwo != null) {
                                    i = 2131296834;
                                    ImageButton buttonThree = (ImageButton) ViewBindings.findChildViewById(rootView, 2131296834);
                                    if (buttonThree != null) {
                                    i = 2131296868;
                                    // The sixteen ImageView lookups run in ascending id order,
                                    // like the rest of the root-level chain. Each view must exist
                                    // and be an ImageView, and a null at any of them reports that
                                    // icon's id through the last throw.
                                    ImageView iconOne = (ImageView) ViewBindings.findChildViewById(rootView, 2131296868);
                                    if (iconOne != null) {
                                    i = 2131296875;
                                    ImageView iconTwo = (ImageView) ViewBindings.findChildViewById(rootView, 2131296875);
                                    if (iconTwo != null) {
                                    i = 2131296876;
                                    ImageView iconThree = (ImageView) ViewBindings.findChildViewById(rootView, 2131296876);
                                    if (iconThree != null) {
                                    i = 2131296885;
                                    ImageView iconFour = (ImageView) ViewBindings.findChildViewById(rootView, 2131296885);
                                    if (iconFour != null) {
                                    i = 2131296886;
                                    ImageView iconFive = (ImageView) ViewBindings.findChildViewById(rootView, 2131296886);
                                    if (iconFive != null) {
                                    i = 2131296887;
                                    ImageView iconSix = (ImageView) ViewBindings.findChildViewById(rootView, 2131296887);
                                    if (iconSix != null) {
                                    i = 2131296888;
                                    ImageView iconSeven = (ImageView) ViewBindings.findChildViewById(rootView, 2131296888);
                                    if (iconSeven != null) {
                                    i = 2131296889;
                                    ImageView iconEight = (ImageView) ViewBindings.findChildViewById(rootView, 2131296889);
                                    if (iconEight != null) {
                                    i = 2131296890;
                                    ImageView iconNine = (ImageView) ViewBindings.findChildViewById(rootView, 2131296890);
                                    if (iconNine != null) {
                                    i = 2131296896;
                                    ImageView iconTen = (ImageView) ViewBindings.findChildViewById(rootView, 2131296896);
                                    if (iconTen != null) {
                                    i = 2131296897;
                                    ImageView iconEleven = (ImageView) ViewBindings.findChildViewById(rootView, 2131296897);
                                    if (iconEleven != null) {
                                    i = 2131296898;
                                    ImageView iconTwelve = (ImageView) ViewBindings.findChildViewById(rootView, 2131296898);
                                    if (iconTwelve != null) {
                                    i = 2131296900;
                                    ImageView iconThirteen = (ImageView) ViewBindings.findChildViewById(rootView, 2131296900);
                                    if (iconThirteen != null) {
                                    i = 2131296913;
                                    ImageView iconFourteen = (ImageView) ViewBindings.findChildViewById(rootView, 2131296913);
                                    if (iconFourteen != null) {
                                    i = 2131296946;
                                    ImageView iconFifteen = (ImageView) ViewBindings.findChildViewById(rootView, 2131296946);
                                    if (iconFifteen != null) {
                                    i = 2131296951;
                                    ImageView iconSixteen = (ImageView) ViewBindings.findChildViewById(rootView, 2131296951);
                                    if (iconSixteen != null) {
                                    i = 2131296998;
                                    LinearLayout rowOne = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131296998);
                                    if (rowOne != null) {
                                    i = 2131297053;
                                    // Presence-only LinearLayout check between rowOne and rowTwo;
                                    // a second one sits between rowSix and slotCard.
                                    if ((LinearLayout) ViewBindings.findChildViewById(rootView, 2131297053) != null) {
                                    i = 2131297054;
                                    LinearLayout rowTwo = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297054);
                                    if (rowTwo != null) {
                                    i = 2131297055;
                                    LinearLayout rowThree = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297055);
                                    if (rowThree != null) {
                                    i = 2131297056;
                                    LinearLayout rowFour = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297056);
                                    if (rowFour != null) {
                                    i = 2131297057;
                                    LinearLayout rowFive = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297057);
                                    if (rowFive != null) {
                                    i = 2131297058;
                                    LinearLayout rowSix = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297058);
                                    if (rowSix != null) {
                                    i = 2131297059;
                                    if ((LinearLayout) ViewBindings.findChildViewById(rootView, 2131297059) != null) {
                                    i = 2131297111;
                                    MaterialCardView slotCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, 2131297111);
                                    if (slotCard != null) {
                                    i = 2131297181;
                                    LinearLayout rowSeven = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297181);
                                    if (rowSeven != null) {
                                    i = 2131297182;
                                    LinearLayout rowEight = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297182);
                                    if (rowEight != null) {
                                    i = 2131297183;
                                    LinearLayout rowNine = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297183);
                                    if (rowNine != null) {
                                    i = 2131297370;
                                    LinearLayout rowTen = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297370);
                                    if (rowTen != null) {
                                    i = 2131297445;
                                    LinearLayout rowEleven = (LinearLayout) ViewBindings.findChildViewById(rootView, 2131297445);
                                    if (rowEleven != null) {
                                    i = 2131297446;
                                    HorizontalScrollView cardsScroll = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, 2131297446);
                                    if (cardsScroll != null) {
                                    i = 2131297502;
                                    DesktopDockCardsScrollView dockCardsScroll = (DesktopDockCardsScrollView) ViewBindings.findChildViewById(rootView, 2131297502);
                                    if (dockCardsScroll != null) {
                                    i = 2131297768;
                                    TextView clockLabel = (TextView) ViewBindings.findChildViewById(rootView, 2131297768);
                                    if (clockLabel != null) {
                                    i = 2131297790;
                                    // Cast to OutlinedTextClock. As with the other custom classes
                                    // in this chain, the view at this id must be that class or a
                                    // subclass.
                                    OutlinedTextClock clock = (OutlinedTextClock) ViewBindings.findChildViewById(rootView, 2131297790);
                                    if (clock != null) {
                                    i = 2131297800;
                                    OutlinedTextView outlinedTitle = (OutlinedTextView) ViewBindings.findChildViewById(rootView, 2131297800);
                                    if (outlinedTitle != null) {
                                    i = 2131297839;
                                    TextView textFive = (TextView) ViewBindings.findChildViewById(rootView, 2131297839);
                                    if (textFive != null) {
                                    i = 2131297840;
                                    TextView textSix = (TextView) ViewBindings.findChildViewById(rootView, 2131297840);
                                    if (textSix != null) {
                                    i = 2131297841;
                                    TextView textSeven = (TextView) ViewBindings.findChildViewById(rootView, 2131297841);
                                    if (textSeven != null) {
                                    i = 2131297865;
                                    OutlinedTextView outlinedSubtitle = (OutlinedTextView) ViewBindings.findChildViewById(rootView, 2131297865);
                                    if (outlinedSubtitle != null) {
                                    i = 2131297889;
                                    TextView textEight = (TextView) ViewBindings.findChildViewById(rootView, 2131297889);
                                    if (textEight != null) {
                                    i = 2131297890;
                                    TextView textNine = (TextView) ViewBindings.findChildViewById(rootView, 2131297890);
                                    if (textNine != null) {
                                    i = 2131297891;
                                    TextView textTen = (TextView) ViewBindings.findChildViewById(rootView, 2131297891);
                                    if (textTen != null) {
                                    i = 2131297892;
                                    TextView textEleven = (TextView) ViewBindings.findChildViewById(rootView, 2131297892);
                                    if (textEleven != null) {
                                    i = 2131297898;
                                    TextView textTwelve = (TextView) ViewBindings.findChildViewById(rootView, 2131297898);
                                    if (textTwelve != null) {
                                    i = 2131297953;
                                    TextView textThirteen = (TextView) ViewBindings.findChildViewById(rootView, 2131297953);
                                    if (textThirteen != null) {
                                    i = 2131298036;
                                    TextView textFourteen = (TextView) ViewBindings.findChildViewById(rootView, 2131298036);
                                    if (textFourteen != null) {
                                    i = 2131298037;
                                    TextView textFifteen = (TextView) ViewBindings.findChildViewById(rootView, 2131298037);
                                    if (textFifteen != null) {
                                    i = 2131298038;
                                    TextView textSixteen = (TextView) ViewBindings.findChildViewById(rootView, 2131298038);
                                    if (textSixteen != null) {
                                    i = 2131298039;
                                    TextView textSeventeen = (TextView) ViewBindings.findChildViewById(rootView, 2131298039);
                                    if (textSeventeen != null) {
                                    i = 2131298040;
                                    TextView textEighteen = (TextView) ViewBindings.findChildViewById(rootView, 2131298040);
                                    if (textEighteen != null) {
                                    i = 2131298041;
                                    TextView textNineteen = (TextView) ViewBindings.findChildViewById(rootView, 2131298041);
                                    if (textNineteen != null) {
                                    i = 2131298042;
                                    TextView textTwenty = (TextView) ViewBindings.findChildViewById(rootView, 2131298042);
                                    if (textTwenty != null) {
                                    i = 2131298043;
                                    TextView textTwentyOne = (TextView) ViewBindings.findChildViewById(rootView, 2131298043);
                                    if (textTwentyOne != null) {
                                    i = 2131298062;
                                    TextView textTwentyTwo = (TextView) ViewBindings.findChildViewById(rootView, 2131298062);
                                    if (textTwentyTwo != null) {
                                    i = 2131298063;
                                    TextView textTwentyThree = (TextView) ViewBindings.findChildViewById(rootView, 2131298063);
                                    if (textTwentyThree != null) {
                                    i = 2131298066;
                                    TextView textTwentyFour = (TextView) ViewBindings.findChildViewById(rootView, 2131298066);
                                    if (textTwentyFour != null) {
                                    i = 2131298067;
                                    TextView textTwentyFive = (TextView) ViewBindings.findChildViewById(rootView, 2131298067);
                                    if (textTwentyFive != null) {
                                    i = 2131298068;
                                    TextView textTwentySix = (TextView) ViewBindings.findChildViewById(rootView, 2131298068);
                                    if (textTwentySix != null) {
                                    i = 2131298069;
                                    TextView textTwentySeven = (TextView) ViewBindings.findChildViewById(rootView, 2131298069);
                                    if (textTwentySeven != null) {
                                    i = 2131298089;
                                    ViewFlipper flipper = (ViewFlipper) ViewBindings.findChildViewById(rootView, 2131298089);
                                    if (flipper != null) {
                                    i = 2131298091;
                                    // Looked up without a cast, so any view class at this id
                                    // passes. This is the last required id; once it is found,
                                    // nothing remains between the lookups and the return.
                                    View divider = ViewBindings.findChildViewById(rootView, 2131298091);
                                    if (divider != null) {
                                        // Reached only when every lookup above returned non-null.
                                        // The root cast to ConstraintLayout happens here, so a
                                        // root of another class fails with ClassCastException
                                        // after all lookups have already run. The constructor then
                                        // does its own twelve lookups, which may leave fields
                                        // null.
                                        return new DashboardBinding((ConstraintLayout) rootView, primaryProgressRow, secondaryProgressRow, leftPanel, rightPanel, cardFirst, cardSecond, cardThird, cardFourth, cardFifth, cardSixth, cardSeventh, dockRow, bottomCardOne, bottomCardTwo, bottomCardThree, bottomCardFour, stateHolderOne, stateHolderTwo, stateHolderThree, dockPanel, stateHolderFour, topHubSearchRow, statOneLabel, statOneText, stat1, statTwoLabel, statTwoText, stat2, textOne, textTwo, textThree, textFour, gaugeLeft, gaugeRight, buttonOne, buttonTwo, buttonThree, iconOne, iconTwo, iconThree, iconFour, iconFive, iconSix, iconSeven, iconEight, iconNine, iconTen, iconEleven, iconTwelve, iconThirteen, iconFourteen, iconFifteen, iconSixteen, rowOne, rowTwo, rowThree, rowFour, rowFive, rowSix, slotCard, rowSeven, rowEight, rowNine, rowTen, rowEleven, cardsScroll, dockCardsScroll, clockLabel, clock, outlinedTitle, textFive, textSix, textSeven, outlinedSubtitle, textEight, textNine, textTen, textEleven, textTwelve, textThirteen, textFourteen, textFifteen, textSixteen, textSeventeen, textEighteen, textNineteen, textTwenty, textTwentyOne, textTwentyTwo, textTwentyThree, textTwentyFour, textTwentyFive, textTwentySix, textTwentySeven, flipper, divider);
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    // Reached when any root-level lookup after the top hub row
                                    // returns null. Leaving the block sends control to the last
                                    // throw, which reads the id stored in i just before that
                                    // lookup. Example: if flipper is null, i was last set to
                                    // 2131298089, so that id's name is reported.
                                    break missing;
                                    }
                                    }
                                    // a missing child of the top hub row reports that child's id
                                    String topHubMissingId = topHubView.getResources().getResourceName(topHubId);
                                    // getResourceName returns the full package:type/entry name of
                                    // the id, looked up through the container's resources. An id
                                    // those resources do not know throws
                                    // Resources.NotFoundException instead of this exception.
                                    throw new NullPointerException("Missing required view with ID: ".concat(topHubMissingId));
                                    }
                                    }
                                    // Reached when stateHolderFourView or topHubView is null. The
                                    // top hub child throw above is skipped because it sits inside
                                    // the topHubView branch.
                                    break missing;
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    // a missing child of the dock panel reports that child's id
                                    String dockPanelMissingId = dockPanelView.getResources().getResourceName(dockPanelId);
                                    // All six dock panel child checks report through this single
                                    // throw: the two before the cast, the scroll, the text and the
                                    // two after it. dockPanelId names whichever child was tried
                                    // last.
                                    throw new NullPointerException("Missing required view with ID: ".concat(dockPanelMissingId));
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    }
                                    // Reached when a root-level lookup from leftPanel through the
                                    // dock panel container returns null. Control leaves the block
                                    // and the last throw reports i.
                                    break missing;
                                }
                            }
                            // Reached only when secondaryRow exists but its bar or text is
                            // missing; secondaryId names the child that was being looked up.
                            String secondaryMissingId = secondaryRow.getResources().getResourceName(secondaryId);
                            throw new NullPointerException("Missing required view with ID: ".concat(secondaryMissingId));
                        }
                        // Reached when secondaryRow itself is null; i still holds the second row's
                        // id, assigned just before its lookup.
                        break missing;
                    }
                }
                // Reached only when primaryRow exists but its bar or text is missing; primaryId
                // names that child.
                String primaryMissingId = primaryRow.getResources().getResourceName(primaryId);
                throw new NullPointerException("Missing required view with ID: ".concat(primaryMissingId));
            }
        }
        // Reached when primaryRow is null and control falls out of the block without a break, or
        // after any break missing. In both cases i names the last root-level id tried, and the
        // message is the fixed prefix followed by that id's resource name.
        String missingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
