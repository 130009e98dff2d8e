/*
 * Shows a bottom-sheet dialog for picking a chart study to add, either from a list of study groups
 * or from a flat, searchable list of all studies. StudiesPanel owns the dialog's views and a
 * display mode; setMode stores the mode and rebuilds the rows through fillStudies, and slide
 * animations switch between the groups list and one group's studies. Each row is a StudyItem that
 * holds its group or study and sends clicks back to the panel. SearchWatcher keeps the last
 * trimmed search text and re-filters the rows that are on screen. Picking a study either asks the
 * activity to show a subscription dialog or registers an enabled copy of the study and closes.
 */
package atws.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.navigation.NavigationHub;
import app.resources2.ResourceStrings;
import app.study.StudyGroup;
import app.study.StudyRegistry;
import app.study.StudySettings;
import atws.shared.ui.PageAnimationListener;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.WrappedBottomSheetDialog;
import atws.shared.util.BaseUIUtil;
import control.ConnectionController;
import resources.AnimationResIds;
import resources.ColorRes;
import resources.LayoutIds;
import resources.StringIds;
import resources.ThemeIds;
import resources.ViewIds;
import text.StringUtils;
import utils.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddStudyDialog extends WrappedBottomSheetDialog {

    public StudiesPanel panel;
    /**
     * Sorts by name: the same reference (including two nulls) ties, and a name that
     * StringUtils.isNull accepts sorts before any other name. Otherwise the two names are compared
     * as strings, so "ADX" comes before "RSI".
     */
    public static final Comparator<StudySettings> STUDY_COMPARATOR = new Comparator<StudySettings>() {
        @Override
        public int compare(StudySettings study1, StudySettings study2) {
            if (study1.getName() == study2.getName()) {
                return 0;
            }
            if (StringUtils.isNull(study1.getName())) {
                return -1;
            } else if (StringUtils.isNull(study2.getName())) {
                return 1;
            }
            return study1.getName().compareTo(study2.getName());
        }
    };

    /**
     * The layout is inflated and the panel binds its views before setContentView, so every view
     * lookup in StudiesPanel runs against this root.
     */
    public AddStudyDialog(Activity activity, String contextId, boolean isConnectivityOk) {
        // The dialog theme depends on the connectivity flag the caller passes.
        super(activity, isConnectivityOk ? ThemeIds.study_dialog_online : ThemeIds.study_dialog_offline);
        setOwnerActivity(activity);
        final View root = getLayoutInflater().inflate(LayoutIds.add_study_dialog, null);
        initPanel(root, contextId);
        setContentView(root);
        ChartSettingsDialog.sizeBottomSheet(root);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Returns the {@code Comparator} for {@code StudySettings} to sort studies by their names.
     */
    public static Comparator<StudySettings> getStudyComparator() {
        return STUDY_COMPARATOR;
    }

    public void initPanel(View rootView, String contextId) {
        panel = new StudiesPanel(this, rootView, contextId);
    }

    @Override
    public void onBackPressed() {
        // Inside a group, Back animates back to the groups list and the dialog stays open. In the
        // groups or all-studies list, Back falls through to the default behavior.
        if (StudiesPanel.getDisplayMode(panel) == StudiesDisplayMode.SELECTED_GROUP) {
            StudiesPanel.onBackClicked(panel);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * GROUPS lists the groups, ALL_STUDIES lists every study with a search field, and
     * SELECTED_GROUP lists one group's studies.
     */
    public enum StudiesDisplayMode {
        GROUPS,
        ALL_STUDIES,
        SELECTED_GROUP
    }

    /**
     * The panel shows group of studies, gives user an ability to open/select group.
     * When group is opened then controller inflates related studies
     */
    public static final class StudiesPanel {
        public final AddStudyDialog dialog;
        public final TwsToolbar toolbar;
        public final TextView actionLink;
        public final View rootView;
        public final EditText searchField;

        public final Animation enterGroupAnim;
        public final Animation exitGroupAnim;
        public final Animation enterStudiesAnim;
        public final Animation exitStudiesAnim;

        public final ViewGroup listContainer;
        public final NestedScrollView scrollView;

        /**
         * One watcher per panel reads studyItems, so it always filters the rows built by the
         * latest fillStudies.
         */
        public final SearchWatcher searchWatcher = new SearchWatcher(this);
        public final List<StudyItem> studyItems = new ArrayList<>();
        /**
         * Changed only through setMode, which also rebuilds the rows; fillStudies, goBack and
         * goForward all branch on this value.
         */
        public StudiesDisplayMode displayMode = StudiesDisplayMode.GROUPS;

        public final String contextId;
        /**
         * Computed once at construction; when false the panel opens straight into ALL_STUDIES and
         * the groups/all-studies toggle link stays hidden.
         */
        public final boolean hasAvailableStudies;
        public final List<StudyGroup> groups;

        public StudiesPanel(AddStudyDialog dialog, View rootView, String contextId) {
            // Both values are read from StudyRegistry once, so groups or studies registered later
            // are not shown until a new panel is built.
            this.hasAvailableStudies = hasStudiesInGroups();
            this.groups = copyGroups();
            this.dialog = dialog;
            this.contextId = contextId;
            this.rootView = rootView;
            searchField = rootView.findViewById(ViewIds.study_search);
            // The text is cleared before the watcher is attached, so clearing it does not start a
            // filter pass.
            searchField.setText("");

            BaseUIUtil.setEnterKeyAction(searchField, searchWatcher, ViewIds.study_search, null);
            searchField.addTextChangedListener(searchWatcher);

            toolbar = rootView.findViewById(ViewIds.study_toolbar);

            toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StudiesPanel.onBackClicked(StudiesPanel.this);
                }
            });

            actionLink = rootView.findViewById(ViewIds.study_right_link);

            actionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StudiesPanel.onRightClicked(StudiesPanel.this);
                }
            });

            // The groups list slides out to the left and the group's studies slide in from the
            // right, while going back uses the mirror pair; each animation lasts 200 ms.
            enterGroupAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationResIds.slide_out_left);
            enterGroupAnim.setDuration(200);
            exitGroupAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationResIds.slide_in_right);
            exitGroupAnim.setDuration(200);
            exitStudiesAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationResIds.slide_out_right);
            exitStudiesAnim.setDuration(200);
            enterStudiesAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationResIds.slide_in_left);
            enterStudiesAnim.setDuration(200);

            listContainer = rootView.findViewById(ViewIds.study_list);
            scrollView = rootView.findViewById(ViewIds.study_scroll);
            // This first setMode call builds the initial rows; it needs the views looked up above.
            setMode(hasAvailableStudies ? displayMode : StudiesDisplayMode.ALL_STUDIES, null);
        }

        public static StudiesDisplayMode getDisplayMode(StudiesPanel panel) {
            return panel.displayMode;
        }

        public static Animation getExitGroupAnim(StudiesPanel panel) {
            return panel.exitGroupAnim;
        }

        public static Animation getEnterStudiesAnim(StudiesPanel panel) {
            return panel.enterStudiesAnim;
        }

        public static ViewGroup getListContainer(StudiesPanel panel) {
            return panel.listContainer;
        }

        public static List<StudyItem> getItems(StudiesPanel panel) {
            return panel.studyItems;
        }

        public static void setDisplayMode(StudiesPanel panel, StudiesDisplayMode mode, StudyGroup selectedGroup) {
            panel.setMode(mode, selectedGroup);
        }

        /**
         * Returns true when at least one registered group has an id that StringUtils.isNull
         * rejects; it does not look at the studies in the groups.
         */
        public static boolean hasStudiesInGroups() {
            final List<StudyGroup> groupsSource = new ArrayList<>();
            for (final StudyGroup group : (List<StudyGroup>) StudyRegistry.STUDY_GROUPS) {
                if (!StringUtils.isNull(group.getId())) {
                    groupsSource.add(group);
                }
            }
            return !groupsSource.isEmpty();
        }

        /**
         * Copies the groups, keeping only studies of a supported version.
         */
        public static List<StudyGroup> copyGroups() {
            // Each group is copied even when none of its studies pass the version check, so a
            // group can show up with no studies.
            final List<StudyGroup> result = new ArrayList<>();

            for (final StudyGroup group : (List<StudyGroup>) StudyRegistry.STUDY_GROUPS) {
                final StudyGroup copyGroup = new StudyGroup(group.getId(), group.getTitle());
                result.add(copyGroup);
                for (final StudySettings study : (List<StudySettings>) group.getStudies()) {
                    // For example, when the supported version is 3, studies of version 1–3 are
                    // kept and a version-4 study is dropped.
                    if (study.getVersion() <= StudyRegistry.SUPPORTED_VERSION) {
                        copyGroup.addStudy(study);
                    }
                }
            }
            return result;
        }

        /**
         * Fills list by groups of study or all studies or studies of selected group depends on the mode
         */
        public void fillStudies(StudyGroup selectedGroup) {
            final LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
            listContainer.removeAllViews();
            studyItems.clear();

            // The toggle link only flips between GROUPS and ALL_STUDIES, so it is hidden inside a
            // group and whenever no group has an id.
            final boolean isActionEnabled = hasAvailableStudies && (displayMode == StudiesDisplayMode.GROUPS || displayMode == StudiesDisplayMode.ALL_STUDIES);
            actionLink.setVisibility(isActionEnabled ? View.VISIBLE : View.GONE);
            actionLink.setClickable(isActionEnabled);

            // Turns Back clicks on again after goBack or openGroup turned them off during their
            // animations.
            toolbar.getNavigationView().setClickable(true);

            searchField.setVisibility(displayMode == StudiesDisplayMode.ALL_STUDIES ? View.VISIBLE : View.GONE);
            List list = null;
            if (displayMode == StudiesDisplayMode.GROUPS) {
                list = groups;
                for (StudyGroup group : groups) {
                    final View view = inflater.inflate(LayoutIds.add_study_row, listContainer, false);
                    listContainer.addView(view);
                    studyItems.add(new GroupRowItem(view, group, this));
                }
                toolbar.setTitleText(ResourceStrings.getString(StringIds.study_groups));
                actionLink.setText(StringIds.all_studies);
            } else if (displayMode == StudiesDisplayMode.ALL_STUDIES) {
                list = filterStudies(null);
                for (final Object object : list) {
                    StudySettings study = (StudySettings) object;
                    final View view = inflater.inflate(LayoutIds.add_study_row, listContainer, false);
                    listContainer.addView(view);
                    studyItems.add(new StudyRowItem(view, study, this));
                }
                toolbar.setTitleText(ResourceStrings.getString(StringIds.studies));
                actionLink.setText(StringIds.groups);
                // New rows start visible, so the current search text is applied to them again
                // right away.
                SearchWatcher.refreshItems(searchWatcher);
            } else if (displayMode == StudiesDisplayMode.SELECTED_GROUP) {
                // With a null group no rows are added and the list stays empty; only an error is
                // logged.
                if (selectedGroup != null) {
                    list = filterStudies(selectedGroup);
                    for (final Object object : list) {
                        StudySettings study = (StudySettings) object;
                        final View view = inflater.inflate(LayoutIds.add_study_row, listContainer, false);
                        listContainer.addView(view);
                        studyItems.add(new StudyRowItem(view, study, this));
                    }
                    toolbar.setTitleText(ResourceStrings.getString(StringIds.studies));
                } else {
                    list = null;
                    Logger2.err("AddStudyDialog - failed to fill studies for selected group since group is null. ");
                }
            }
            if (ConnectionController.isExtLogEnabled()) {
                Logger2.log(String.format("AddStudyDialog - filling studies modode='%s', selectedGroup='%s', content %s", displayMode, selectedGroup, list), true);
            }
        }

        public static void onBackClicked(StudiesPanel panel) {
            panel.goBack();
        }

        public final void goBack() {
            // Only SELECTED_GROUP has a previous screen inside the dialog, so Back in either
            // top-level list closes the dialog.
            if (displayMode == StudiesDisplayMode.ALL_STUDIES || displayMode == StudiesDisplayMode.GROUPS) {
                dialog.dismiss();
            } else if (displayMode == StudiesDisplayMode.SELECTED_GROUP) {
                // Blocks repeated Back clicks while the animations run; fillStudies turns clicks
                // back on once GROUPS is rebuilt.
                toolbar.getNavigationView().setClickable(false);
                exitStudiesAnim.setAnimationListener(new PageAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        StudiesPanel.getEnterStudiesAnim(StudiesPanel.this).setAnimationListener(new PageAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // do nothing
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The rows are swapped when the slide-in starts, so the groups
                                // slide in and not the old studies.
                                setDisplayMode(StudiesPanel.this, StudiesDisplayMode.GROUPS, null);
                            }
                        });
                        // This second animation starts only after the slide-out ends, which chains
                        // the two steps.
                        StudiesPanel.getListContainer(StudiesPanel.this).startAnimation(StudiesPanel.getEnterStudiesAnim(StudiesPanel.this));
                    }
                });
                // A new listener is set on each Back, so it replaces the previous one and the
                // shared animation never runs a stale callback.
                listContainer.startAnimation(exitStudiesAnim);
            } else {
                Logger2.err(String.format("AddStudyDialog - ignoring 'Back' link pressing since wrong mode '%s'", displayMode));
            }
        }

        public static void onRightClicked(StudiesPanel panel) {
            panel.goForward();
        }

        public final void goForward() {
            // The right link toggles between the two top-level lists; in SELECTED_GROUP the link
            // is hidden, so that branch only logs.
            if (displayMode == StudiesDisplayMode.ALL_STUDIES) {
                setMode(StudiesDisplayMode.GROUPS, null);
            } else if (displayMode == StudiesDisplayMode.GROUPS) {
                setMode(StudiesDisplayMode.ALL_STUDIES, null);
            } else {
                Logger2.err(String.format("AddStudyDialog - ignoring 'Right' link pressing since wrong mode '%s'", displayMode));
            }
        }

        /**
         * Makes animation to open group, after that adds studies related to that group
         */
        public void openGroup(StudyGroup group) {
            // Back stays off while a group opens, so Back cannot start a second pair of animations
            // halfway through.
            toolbar.getNavigationView().setClickable(false);
            enterGroupAnim.setAnimationListener(new PageAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    StudiesPanel.getExitGroupAnim(StudiesPanel.this).setAnimationListener(new PageAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // do nothing
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The group's studies replace the group rows when the slide-in starts;
                            // fillStudies then turns Back on again.
                            setDisplayMode(StudiesPanel.this, StudiesDisplayMode.SELECTED_GROUP, group);
                        }
                    });
                    StudiesPanel.getListContainer(StudiesPanel.this).startAnimation(StudiesPanel.getExitGroupAnim(StudiesPanel.this));
                }
            });
            listContainer.startAnimation(enterGroupAnim);
        }

        /**
         * Opens the subscription dialog for a study that needs service ids,
         * otherwise adds an enabled copy of the study and closes the dialog
         */
        public void selectStudy(StudySettings study) {
            // A study with a non-empty time zone value does not get added here; its name and that
            // value are handed, under the service-ids key, to a dialog shown by the owner activity
            // or, if there is none, by the current navigation activity.
            if (!StringUtils.isNull(study.getTimeZone())) {
                final Bundle bundle = new Bundle();
                bundle.putString("atws.study.name", study.getName());
                bundle.putString("atws.study.service_ids", study.getTimeZone());
                Activity activity = dialog.getOwnerActivity();
                if (activity == null) {
                    activity = NavigationHub.getCurrentActivity();
                }
                if (activity != null) {
                    activity.showDialog(86, bundle);
                } else {
                    Logger2.err("AddStudyDialog - failed to open study - subscription dialog since no Activity found");
                }
                return;
            }

            // The registry receives an enabled copy bound to this chart context, and the shared
            // study from the groups list is left as it was.
            StudySettings copy = study.copy();
            copy.setEnabled(true);
            copy.applyLookup(contextId);
            StudyRegistry.addStudy(copy);
            // The panel is rebuilt on the same root view before the dialog closes, which resets
            // the mode and listeners in case the dialog is shown again.
            dialog.initPanel(rootView, contextId);
            dialog.dismiss();
        }

        /**
         * Collects the studies of the specific group or of all groups, sorted by name
         */
        public final List filterStudies(StudyGroup group) {
            // A set drops a study that belongs to several groups, so it shows once in the
            // all-studies list (duplicates are decided by StudySettings equality).
            final Set<StudySettings> set = new HashSet<>();
            for (final StudyGroup source : groups) {
                if (group == null || group.equals(source)) {
                    set.addAll(source.getStudies());
                    if (group != null) {
                        break; // there is no sense to explore rest if already found
                    }
                }
            }
            final List filteredStudies = new ArrayList<>();
            // When nothing is collected, an empty list is returned without sorting.
            if (!set.isEmpty()) {
                filteredStudies.addAll(set);
                Collections.sort(filteredStudies, getStudyComparator());
            }
            return filteredStudies;
        }

        public final void setMode(StudiesDisplayMode mode, StudyGroup selectedGroup) {
            // The mode has to be set before fillStudies, because fillStudies reads displayMode to
            // choose which rows to build.
            displayMode = mode;

            fillStudies(selectedGroup);
            // A new list always starts scrolled to the top, not at the previous list's position.
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Filtering of list items by entered text
     */
    public static class SearchWatcher extends SimpleTextWatcher implements BaseUIUtil.OnEnterListener {
        public final StudiesPanel panel;
        /**
         * Holds the last trimmed text that was applied; null until the user types for the first
         * time.
         */
        public String searchText;

        public SearchWatcher(final StudiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void onEnter(EditText editText) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is trimmed, so "rsi " and "rsi" filter the same way and typing a space
            // alone does not start a new pass.
            final String text = StringUtils.notNull(s.toString()).trim();
            if (Logger2.areEqual(searchText, text)) {
                return; // ignore repeated search
            }
            searchText = text;
            refreshItems();
        }

        /**
         * Refresh StudyItem according to filter
         */
        public final void refreshItems() {
            // Changes only row visibility; the rows themselves stay in the list container.
            for (final StudyItem item : StudiesPanel.getItems(panel)) {
                StudyItem.applyFilter(item, searchText);
            }
        }

        public static void refreshItems(SearchWatcher watcher) {
            watcher.refreshItems();
        }
    }

    /**
     * Represents element of the list - group name or study name
     */
    public abstract static class StudyItem {
        public final View rootView;
        public final TextView titleView;
        public String filterText;
        public final Object payload;
        public final StudiesPanel panel;

        /**
         * The payload is the group or study handed back to onItemClicked, and the subclass sets
         * the title text after this constructor.
         */
        public StudyItem(View rootView, Object payload, StudiesPanel panel) {
            this.payload = payload;
            this.rootView = rootView;
            this.panel = panel;
            this.titleView = rootView.findViewById(ViewIds.study_row_title);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StudyItem.this.onItemClicked(StudyItem.getPayload(StudyItem.this));
                }
            });
        }

        public static Object getPayload(StudyItem item) {
            return item.payload;
        }

        public static void applyFilter(StudyItem item, String filter) {
            item.applyFilter(filter);
        }

        public final void applyFilter(String filter) {
            // An empty filter shows every row again.
            if (StringUtils.isNull(filter)) {
                if (rootView.getVisibility() != View.VISIBLE) {
                    rootView.setVisibility(View.VISIBLE);
                }
                return;
            }
            // The upper-cased title is cached on first use, so a title set after the first filter
            // pass would not be seen.
            if (StringUtils.isNull(filterText)) {
                filterText = titleView.getText().toString().toUpperCase();
            }
            filter = filter.toUpperCase();
            // Matching is a case-insensitive substring test: the filter "str" becomes "STR" and
            // matches the title "RELATIVE STRENGTH".
            boolean ok = filterText.contains(filter);
            if (!ok) {
                // When the title does not match, the subclass gets a second chance, such as
                // matching a study's id.
                ok = matchesFilter(filter);
            }
            rootView.setVisibility(ok ? View.VISIBLE : View.GONE);
        }

        public abstract void onItemClicked(Object item);

        public abstract boolean matchesFilter(String filter);
    }

    public static class StudyRowItem extends StudyItem {
        // upper-case
        public final String upperName;

        public StudyRowItem(View rootView, StudySettings study, StudiesPanel panel) {
            super(rootView, study, panel);
            titleView.setText(study.getName());
            // The id, not the displayed name, is upper-cased here, which lets the search match a
            // study by its id.
            upperName = study.getId().toUpperCase();

            // A study with a time zone value is drawn in the disabled-text color; clicking it
            // opens the subscription dialog instead of adding it.
            if (StringUtils.isNotNull(study.getTimeZone())) {
                titleView.setTextColor(titleView.getResources().getColor(ColorRes.disabled_text));
            }
        }

        public void selectStudy(StudySettings study) {
            panel.selectStudy(study);
        }

        @Override
        public boolean matchesFilter(String filter) {
            return upperName.contains(filter);
        }

        @Override
        public void onItemClicked(Object item) {
            selectStudy((StudySettings) item);
        }
    }

    public static class GroupRowItem extends StudyItem {
        public GroupRowItem(View rootView, StudyGroup group, StudiesPanel panel) {
            super(rootView, group, panel);
            titleView.setText(group.getTitle());
        }

        public void selectGroup(StudyGroup group) {
            panel.openGroup(group);
        }

        @Override
        public boolean matchesFilter(String filter) {
            // Group rows match their title only.
            return false;
        }

        @Override
        public void onItemClicked(Object item) {
            selectGroup((StudyGroup) item);
        }
    }
}
