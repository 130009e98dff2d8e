/*
 * A base Android fragment that wraps each lifecycle callback in a guarded form. The final
 * onCreate, onCreateView, onViewCreated, onResume, onPause and onSaveInstanceState catch every
 * Throwable and log it. Most of them call their overridable hook only when the subclass's
 * activityStateMask() reports a valid state. The fragment owns a FragmentLogic built in onCreate,
 * a state mask stepped through attach, create, resume, pause, save, destroy and detach, a switch
 * logic that lives from attach to detach, and an optional account chooser. Subscriptions are
 * looked up in the navigation hub's store by a key built once per fragment, or else created by the
 * subclass.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.logging.ContractSelectView;
import app.navigation.NavigationHub;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentStateMask;
import atws.shared.activity.base.RoRwSwitchContext;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.CancelOrderCallback;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import control.AllowedFeatures;

import resources.LayoutIds;
import resources.ViewIds;

import text.Logger;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import utils.Logger2;
import utils.NamedLogger;

public abstract class SharedBaseFragment<T extends BaseSubscription>
    extends Fragment
    implements ActivityHost, CancelOrderCallback, RoRwSwitchContext, ContractSelectView {

  /**
   * Created in onAttach and released and cleared in onDetach. roRwSwitchLogic() throws outside
   * that window, and also when onAttach skipped creation because the state was invalid.
   */
  private RoRwSwitchLogic2 m_roRwSwitchLogic;

  /**
   * The outer wrapper built in onCreateView, not the subclass's own view. findViewById searches
   * inside it, and onDestroyViewGuarded clears it.
   */
  private ViewGroup m_rootView;

  private AccountChooserController m_accountChooserLogic;

  /**
   * Cached by getOrCreateSubscription, so the store lookup runs only until a subscription is held
   * or setSubscription replaces it.
   */
  private T m_subscription;

  /**
   * Built lazily once by createSubscriptionKey and then reused, so lookups and creation use the
   * same key.
   */
  protected BaseSubscription.SubscriptionKey m_subscriptionKey;

  /**
   * True from the end of resumeActiveFragment until onPauseGuarded, so the resume hooks themselves
   * run while it is still false.
   */
  private boolean m_activated;

  /**
   * Makes onDestroyLogic run its teardown at most once.
   */
  private boolean m_logicDestroyed;

  private TextView m_watermark;

  /**
   * Fallback for getActivityEarly before getActivity() is available. It is weak so it does not
   * keep the activity reachable, and it is cleared at the end of every onResume.
   */
  private WeakReference<Activity> m_creatorActivity = new WeakReference<>(null);

  private ToolbarHost m_toolbarAccessor;

  /**
   * Set in onStop and cleared on resume. It lets onPictureInPictureModeChanged tell a
   * picture-in-picture exit after a stop (dismiss) from one without a stop (expand).
   */
  private boolean m_PiPmodeClosed = false;

  /**
   * The name joins loggerName() with the identity hash in hex, so two instances of one class log
   * under different names. loggerName() is called during this base class's field initialisation.
   */
  private final Logger m_logger = new NamedLogger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));

  /**
   * Created in onCreate only when the state is valid and nothing before it threw; otherwise it
   * stays null, which is why most callers check it.
   */
  private FragmentLogic m_logic;

  /**
   * The Bundle handed to onCreate, which is null on a first creation; returned by
   * savedInstanceState().
   */
  private Bundle m_savedInstanceState;

  /**
   * Shared by all instances; getNextFragmentCounter returns 1 on its first call, then 2, 3 and so
   * on.
   */
  private static final AtomicInteger s_uniqCounter = new AtomicInteger(0);

  private final FragmentStateMask m_states = new FragmentStateMask(this);

  /**
   * Forwards to the host activity's dialog API; it does nothing when the fragment has no activity.
   */
  public void showDialog(int id) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.showDialog(id);
    }
  }

  public void showDialog(int id, Bundle b) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.showDialog(id, b);
    }
  }

  /**
   * The increment is atomic, so concurrent callers always get distinct numbers.
   */
  public static int getNextFragmentCounter() {
    return s_uniqCounter.incrementAndGet();
  }

  @Override
  public void creatorActivity(Activity activity) {
    m_creatorActivity = new WeakReference<>(activity);
  }

  public void logState(String methodName) {
    FragmentLogic.logFragmentState(this, methodName);
  }

  @Override
  public FragmentStateMask states() {
    return m_states;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The saved state is stored and preOnCreateGuarded runs before super.onCreate. Logic, mask and
    // onCreateGuarded follow only for a valid state. Anything thrown, including from super, is
    // logged, and m_logic can then stay null.
    logState("onCreate()");

    LanguageManager.onFragmentCreate(this);

    try {
      m_savedInstanceState = savedInstanceState;
      preOnCreateGuarded(savedInstanceState);

      super.onCreate(savedInstanceState);

      if (isActivityInValidStateForInit()) {
        m_logic = createFragmentLogic();
        m_logicDestroyed = false;
        m_states.create();
        onCreateGuarded(savedInstanceState);
        logState("onCreateGuarded()");
      }

    } catch (Throwable e) {
      Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
    }
  }

  /**
   * A result handed back to the fragment, such as that of a cancelled order. Ignored unless a
   * fragment that waits for one overrides this.
   */
  @Override
  public void onResult(Object aResult) {
  }

  /**
   * Runs before super.onCreate and whether or not the activity state is valid.
   */
  public void preOnCreateGuarded(Bundle savedInstanceState) {
    // Do nothing on the default implementation.
  }

  public Activity creatorActivity() {
    return m_creatorActivity.get();
  }

  @Override
  public boolean requireCreatorActivity(){
    return true;
  }

  @Override
  public FragmentActivity getActivityIfSafe() {
    // Relies on onCreate having built m_logic.
    return m_logic.getSafeFragmentActivity();
  }

  public RoRwSwitchLogic2 createRoRwSwitchLogic() {
    return new RoRwSwitchLogic2(this);
  }

  @Override
  public RoRwSwitchLogic2 roRwSwitchLogic() {
    if (m_roRwSwitchLogic == null) {
      throw new IllegalStateException("RoRw switch logic was not initialized");
    }
    return m_roRwSwitchLogic;
  }

  public abstract ActivityStateMask activityStateMask();

  /** The fragment's state mask says destroyed (false while it has none). */
  public boolean isDestroyed() {
    ActivityStateMask mask = activityStateMask();
    return mask != null && mask.isDestroyed();
  }

  public abstract void onCreateGuarded(Bundle savedInstanceState) throws JSONException;

  /**
   * The gate for the guarded hooks. A null mask counts as invalid, so a subclass without a mask
   * gets no guarded creation callbacks.
   */
  private boolean isActivityInValidStateForInit() {
    ActivityStateMask mask = activityStateMask();
    return mask != null && mask.isValid();
  }

  /**
   * The account chooser is destroyed first. onDestroyGuarded and the subscription detach run only
   * when onCreate built the logic.
   */
  private void onDestroyLogic() {
    if (m_logicDestroyed) {
      return;
    }

    m_logicDestroyed = true;

    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.destroy();
    }

    if (m_logic != null) {
      onDestroyGuarded();
      m_logic.detachSubscriptionFromFragment();
    }
  }

  public void onDestroyGuarded(){
    // Do nothing on the default implementation.
  }

  private void onDetachLogic() {
    // Hands off to the logic, then releases the switch logic. Nulling the field makes
    // roRwSwitchLogic() throw from here on.
    if (m_logic != null) {
      m_logic.onCreateFragment();
    }
    if (m_roRwSwitchLogic != null) {
      m_roRwSwitchLogic.release();
    }
    m_roRwSwitchLogic = null;
  }

  public BaseSubscription.SubscriptionKey createActivitySubscriptionKey() {
    // The activity's key when the activity, or the remembered creator, is an ActivityUiHost, else
    // null. It becomes the parent part of this fragment's key.
    Activity act = getActivityEarly();
    return act instanceof ActivityUiHost ? ((ActivityUiHost) act).createSubscriptionKey() : null;
  }

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    if (m_subscriptionKey == null) {
      // The counter comes from the fragment arguments first, then from the activity intent. It
      // stays -1 when neither carries "atws.intent.counter".
      int counter = -1;
      Bundle extra = getArguments();
      if (extra != null) {
        counter = extra.getInt("atws.intent.counter", -1);
      }
      Activity activity = getActivityEarly();
      if (activity == null) {
        // Only logged: creation goes on, and without an activity the counter can come only from
        // the arguments.
        logger().err(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
      }
      if (counter == -1 && activity != null) {
        counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
      }
      m_subscriptionKey = createSubscriptionKeyImpl(getClass().getName(), createActivitySubscriptionKey(), counter);
    }
    return m_subscriptionKey;
  }

  public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String className, BaseSubscription.SubscriptionKey activityKey, int counter) {
    // An absent counter (-1) becomes Integer.MAX_VALUE. For example, counter 5 gives a key of
    // (class name, activity key, 5, priority), and -1 gives (class name, activity key, MAX_VALUE,
    // priority).
    return counter == -1 ? new BaseSubscription.SubscriptionKey(className, activityKey, Integer.MAX_VALUE, subscriptionProcessPriority())
        : new BaseSubscription.SubscriptionKey(className, activityKey, counter, subscriptionProcessPriority());
  }

  public BaseSubscription.ProcessPriority subscriptionProcessPriority() {
    // Default priority written into every key; subclasses override it to change it.
    return BaseSubscription.ProcessPriority.NORMAL;
  }

  public abstract void notifyRootContainerIfNeeded();

  public FragmentLogic createFragmentLogic() {
    return new FragmentLogic(this);
  }

  private void resumeActiveFragment() {
    // The order is: subclass hook, logic, state mask, account chooser, toolbar icons, post hook,
    // and the activated flag last.
    onResumeGuarded();

    m_PiPmodeClosed = false;

    if (m_logic != null) {
      m_logic.onFragmentResume();
    }
    m_states.resume();
    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.onResume();
    }

    Fragment fragment = getParentFragment();
    // Toolbar icons are left untouched when the parent fragment is a bottom sheet.
    if (!(fragment instanceof BottomSheetDialogFragment)) {
      showHidePageConfigurationIcon();
      showHideFeedbackIcon();
    }

    onPostResumeGuarded();

    m_activated = true;
  }

  private void setupImportanceForAutofill(View view) {
    if (!supportsAutofill()) {
      BaseUIUtil.disableAutofill(view); // Exclude the view from autofill unless the fragment supports it.
    }
  }

  public boolean supportsAutofill() {
    return false;
  }

  private boolean showPageConfigurationIcon() {
    // requireActivity throws if the fragment is not attached. The result is true when either the
    // fragment or its activity is a ConfigMenuHost with items.
    final FragmentActivity fragmentActivity = requireActivity();

    return this instanceof ConfigMenuHost && ((ConfigMenuHost) this).configItemsPresent() ||
        fragmentActivity instanceof ConfigMenuHost && ((ConfigMenuHost) fragmentActivity).configItemsPresent();
  }

  /**
   * Controls visibility of the 'Feedback' button in fragment toolbar
   */
  public void showHideFeedbackIcon() {
    // Does nothing in impact builds. Showing needs allowFeedback(), an ActivityUiHost activity and
    // its showFeedbackButton(); that check also makes the later cast valid.
    if (!AllowedFeatures.isImpactBuild()) {
      Activity act = getActivityEarly();
      boolean show = allowFeedback() && act instanceof ActivityUiHost && ((ActivityUiHost) act).showFeedbackButton();
      ToolbarHost accessor = accessor();
      if (accessor != null) {
        // Every toolbar view found under "feedback" is switched between visible and gone.
        for (View feedbackButton : (List<View>) accessor.findViewInToolbar("feedback")) {
          BaseUIUtil.setVisibleOrGone(feedbackButton, show);
        }
        // Listeners are set up only when the button is shown.
        if (show) {
          ((ActivityUiHost) act).setupFeedbackListeners();
        }
      }
    }
  }

  /**
   * Controls visibility of the 'PageConfiguration' item in fragment toolbar
   **/
  public void showHidePageConfigurationIcon() {
    final ToolbarHost accessor = accessor();
    // Applies only to fragments that are themselves ConfigMenuHost, although the shown state also
    // counts the activity's items.
    if (this instanceof ConfigMenuHost && accessor != null) {
      List<View> pageConfigViews = accessor.findViewInToolbar(ViewIds.PAGE_CONFIG_ICON);
      final boolean isPageConfigurationIconEnabled = showPageConfigurationIcon();

      for (View v : pageConfigViews) {
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(isPageConfigurationIconEnabled, v);
      }
    }
  }

  // by default fragment is always active; derived classes showing several fragments in one pane
  // return false for fragments that should not proceed with resume initialization.
  public boolean isActiveFragment() {
    return true;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    // Unlike onCreate, super runs first, and the autofill exclusion is applied before the subclass
    // hook sees the view.
    logState("onViewCreated()");

    try {
      super.onViewCreated(view, savedInstanceState);
      if (isActivityInValidStateForInit()) {
        setupImportanceForAutofill(view);
        onViewCreatedGuarded(view, savedInstanceState);
      } else {
        logger().warning(".onViewCreated: activityDestroyed for " + this);
      }
    } catch (Throwable e) {
      logger().err(".onViewCreated Error in onViewCreated() on " + this + " : " + e, e);
    }
  }

  /**
   * May throw; onViewCreated catches and logs it.
   */
  protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    logState("onActivityCreated()");
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Context activity) {
    // The toolbar accessor is taken only from a ToolbarHost context; otherwise accessor() stays
    // null and the icon methods do nothing. An invalid state skips all of this.
    logState("onAttach()");
    super.onAttach(activity);

    if (isActivityInValidStateForInit()) {
      try {
        m_states.attach();
        m_roRwSwitchLogic = createRoRwSwitchLogic();
        if (activity instanceof ToolbarHost) {
          m_toolbarAccessor = (ToolbarHost) activity;
        }
        onAttachGuarded(activity);
        logState("onAttachGuarded()");
      } catch (Throwable e) {
        logger().err(".onAttach Error in onAttachGuarded() on " + this + " : " + e, e);
      }
    }
  }

  public void onAttachGuarded(Context parent){
    // Do nothing on the default implementation.
  }

  @Override
  public final void onResume() {
    // Inactive fragments skip resumeActiveFragment but still notify the root container. With an
    // invalid state, the warning is suppressed while an ActivityUiHost is collapsing.
    logState("onResume()");
    try {
      LanguageManager.onFragmentResume(this);

      super.onResume();
      if (isActivityInValidStateForInit()) {
        if (isActiveFragment()) {
          resumeActiveFragment();
        }
        notifyRootContainerIfNeeded();
      } else {
        FragmentActivity act = getActivity();
        if (!(act instanceof ActivityUiHost && ((ActivityUiHost) act).isCollapsing())) {
          logger().warning(".onResume: not allowed to show: " + this);
        }
      }
    } catch (Throwable t) {
      logger().err(".onResume Error in onResume() on " + this + " : " + t, t);
    }

    // Runs after every resume, even a failed one, so afterwards getActivityEarly relies on
    // getActivity() alone.
    m_creatorActivity.clear();
  }

  public void onResumeGuarded() {
    // Do nothing on the default implementation.
  }

  public void onPostResumeGuarded() {
    // Do nothing on the default implementation.
  }

  /**
   * Runs on every pause, whatever the state. An override that does not call super skips the mask,
   * the chooser, the logic's state saving and clearing the activated flag.
   */
  public void onPauseGuarded() {
    m_states.pause();
    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.onPause();
    }
    if (m_logic != null) {
      m_logic.onSaveState();
    }
    m_activated = false;
  }

  public abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                           Bundle savedInstanceState) throws ParseException, JSONException;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The subclass view is always placed inside a wrapper that becomes m_rootView. An invalid
    // state returns a bare empty View, and an exception returns null.
    logState("onCreateView()");

    View resultView;
    try {
      if (isActivityInValidStateForInit()) {
        View innerView = onCreateViewGuarded(inflater, container, savedInstanceState);
        // Wide-screen wrapping needs all three: a large tablet, a fragment that does not support
        // wide screen, and an activity that does.
        if (BaseUIUtil.isLargeTablet(getContext()) && !supportsWideScreen() && activitySupportsWideScreen()) {
          ViewGroup wrapperView = (ViewGroup) inflater.inflate(LayoutIds.WIDE_SCREEN_LAYOUT, container, false);
          ViewGroup wideScreenContainer = (ViewGroup) wrapperView.findViewById(ViewIds.WIDE_SCREEN_CONTAINER);
          View placeholderView = wrapperView.findViewById(ViewIds.WIDE_SCREEN_PLACEHOLDER);
          // The subclass view takes the placeholder's slot and inherits its layout params.
          ViewGroup.LayoutParams params = placeholderView.getLayoutParams();
          wideScreenContainer.removeView(placeholderView);
          wideScreenContainer.addView(innerView, params);
          m_rootView = wrapperView;
        } else {
          FrameLayout wrapperView = new FrameLayout(getContext());
          wrapperView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
          // An Android view can have only one parent, so the inner view is detached from any
          // earlier parent before being added.
          ViewParent parent = innerView.getParent();
          if (parent != null){
            ((ViewGroup)parent).removeView(innerView);
          }
          m_rootView = wrapperView;
          wrapperView.addView(innerView);
        }
        // The watermark is searched in the whole wrapper, which includes the subclass view.
        m_watermark = (TextView) m_rootView.findViewById(ViewIds.WATERMARK);
        setWatermark();
        resultView = m_rootView;
      } else {
        logger().warning(".onCreateView activityDestroyed for " + this + "; Returning empty view!");
        resultView = new View(requireActivity());
      }
    } catch (Throwable e) {
      logger().err(".onCreateView Error in onCreateView() on " + this + " : " + e, e);
      resultView = null;
    }
    return resultView;
  }

  @Override
  public View findViewById(int id) {
    // Returns null and logs a stack trace when called before onCreateView or after onDestroyView.
    View view = null;
    if (m_rootView != null) {
      view = m_rootView.findViewById(id);
    } else {
      logger().err(".findViewById Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
    }
    return view;
  }

  public <V extends View> V requireViewById(int id) {
    // Throws when there is no root view. View.requireViewById also throws when the id is not
    // found.
    Objects.requireNonNull(m_rootView);
    return m_rootView.requireViewById(id);
  }

  @Override
  public final void onPause() {
    logState("onPause()");

    // super runs first, and the guarded pause runs even when the state was never valid.
    super.onPause();
    try {
      onPauseGuarded();
    } catch (Throwable e) {
      logger().err(".onPause Error in onPauseGuarded() on " + this + " : " + e, e);
    }
  }

  @Override
  public void onDestroyView() {
    logState("onDestroyView()");
    super.onDestroyView();
    try {
      onDestroyViewGuarded();
    } catch (Throwable e) {
      logger().err("Error in onDestroyView() on " + this + " : " + e, e);
    }
  }

  /**
   * An override that does not call super keeps the root view reference after the view is
   * destroyed.
   */
  public void onDestroyViewGuarded() {
    m_rootView = null;
  }

  @Override
  public void onDestroy() {
    logState("onDestroy()");
    // The fragment's teardown runs before super, and the mask is marked destroyed after it.
    onDestroyLogic();
    super.onDestroy();
    m_states.destroy();
  }

  @Override
  public void onDetach() {
    logState("onDetach()");
    // Switch logic and toolbar accessor are dropped before super.onDetach, and the mask is marked
    // detached last.
    onDetachLogic();
    m_toolbarAccessor = null;
    super.onDetach();
    m_states.detach();
  }

  public ToolbarHost accessor() {
    return m_toolbarAccessor;
  }

  public ViewGroup rootView() {
    return m_rootView;
  }

  public Fragment getFragment() {
    return this;
  }

  public Activity getActivityEarly() {
    // Null when the fragment is detached and no creator activity is remembered.
    Activity activity = getActivity();
    if (activity == null) {
      activity = m_creatorActivity.get();
    }
    return activity;
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  public boolean onBulletinsUpdated(BulletinsMessageHandler messageHandler) {
    // By default bulletins are not handled here.
    return false;
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    logState("onSaveInstanceState()");
    try {
      // Subclass state is written into the bundle before super saves the fragment's own state.
      saveInstanceStateInt(outState);
      super.onSaveInstanceState(outState);
    } catch (Throwable e) {
      logger().err("Error in onSaveInstanceState() on " + this + " : " + e, e);
    }
  }

  @SuppressWarnings("WeakerAccess")
  public void saveInstanceStateInt(Bundle outState) {
    // The order is: subclass hook, logic, state mask.
    onSaveInstanceGuarded(outState);
    if (m_logic != null) {
      m_logic.onFragmentPause();
    }
    m_states.save();
  }

  public void onSaveInstanceGuarded(Bundle outState) {
    // Do nothing on the default implementation.
  }

  public void initAccountChooser(View root, final boolean showBars) {
    // Replaces any earlier controller. Resume, pause and destroy then drive the one created here.
    m_accountChooserLogic = new AccountChooserController(this, showBars);
    m_accountChooserLogic.initView(root);
  }

  public int accountSelectorLayout() {
    return LayoutIds.ACCOUNT_SELECTOR_LAYOUT;
  }

  public boolean isActivated() {
    return m_activated;
  }

  public abstract boolean activitySupportsWideScreen();

  /**
   * When false on a large tablet, the fragment view is wrapped into the wide screen layout.
   */
  public boolean supportsWideScreen() {
    return true;
  }

  @Override
  public Bundle savedInstanceState() {
    return m_savedInstanceState;
  }

  /**
   * Deliver logger to any sub component of Fragment logic.
   */
  public final Logger logger() {
    return m_logger;
  }

  /**
   * This is just a shortcut to return appropriate Fragment Subscription.
   */
  public final T getOrCreateSubscription(Object... params) {
    // A held subscription is returned first. A stored one is dropped when isSubscriptionValid() is
    // false, and params are used only when a new one must be created.
    if (m_subscription != null) {
      return m_subscription;
    }
    m_subscription = locateSubscription();
    if (m_subscription != null && !isSubscriptionValid()) {
      m_subscription = null;
    }
    if (m_subscription == null) {
      m_subscription = createSubscription(createSubscriptionKey(), params);
    }
    return m_subscription;
  }

  /**
   * Overrides return false to make getOrCreateSubscription ignore a found subscription and create
   * a new one.
   */
  public boolean isSubscriptionValid() {
    return true;
  }

  public abstract T createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params);

  /**
   * @return Subscription associated with this fragment.
   */
  @Override
  public final T getSubscription() {
    return m_subscription;
  }

  public final void setSubscription(T subsription) {
    m_subscription = subsription;
  }

  /**
   * Finds Subscription associated with this Fragment
   *
   * @return Subscription associated with this fragment
   */
  public final T locateSubscription() {
    // Looks up by the same key that creation uses; the cast to T is unchecked.
    return (T) NavigationHub.getSubscriptionStore().findSubscription(createSubscriptionKey());
  }

  public void setWatermark() {
    // The layout may lack a watermark view, in which case only a warning is logged.
    if (m_watermark == null) {
      logger().warning(".setWatermark Watermark view is not found");
      return;
    }

    BaseUIUtil.setEnvironmentLabel(m_watermark);
  }

  @SuppressWarnings("WeakerAccess")
  public void onPipModeCloseWithDismiss() {
    // Do nothing on the default implementation.
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    // Leaving picture-in-picture after onStop counts as a dismiss, and leaving it without a stop
    // counts as an expand. Entering it calls neither hook.
    if (m_PiPmodeClosed && !isInPictureInPictureMode) {
      onPipModeCloseWithDismiss();
    }
    if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
      onPipModeCloseWithExpand();
    }
  }

  @SuppressWarnings("WeakerAccess")
  public void onPipModeCloseWithExpand() {
    // Do nothing on the default implementation.
  }

  @Override
  public void onStart() {
    logState("onStart()");
    super.onStart();
  }

  @Override
  public void onStop() {
    logState("onStop()");
    super.onStop();
    if (m_logic != null) {
      // The flag set here makes a later picture-in-picture exit count as a dismiss until the next
      // resume.
      m_logic.onFragmentDestroy();
    }
    m_PiPmodeClosed = true;
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    logState("onViewStateRestored()");
    try {
      super.onViewStateRestored(savedInstanceState);
      // Unlike the other callbacks, this checks the activity's own destroyed flag, not the mask. A
      // null activity throws here, and the catch below logs it.
      if (!getActivity().isDestroyed()) {
        onViewStateRestoredGuarded(savedInstanceState);
      } else {
        logger().warning(".onViewStateRestored: activityDestroyed for " + this);
      }
    } catch (Throwable t) {
      logger().err(".onViewStateRestored Error in onViewStateRestored() on " + this + " : " + t, t);
    }
  }

  public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
    // Do nothing on the default implementation.
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
    // Only an added fragment asks its sibling fragments in the parent manager for the dialog;
    // otherwise the result is null.
    if (isAdded()) {
      FragmentManager fm = getParentFragmentManager();
      List<Fragment> fragmentsAll = fm.getFragments();
      return findDialogInBottomSheetFragments(fragmentsAll, id, args, activity);
    }
    return null;
  }

  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    return false;
  }

  /**
   * Asks only fragments that are both TwsBottomSheetDialogFragment and SectionFragment, and the
   * first non-null dialog wins. An empty list gives null.
   */
  public Dialog findDialogInBottomSheetFragments(List<Fragment> fragmentsAll, int id, Bundle args, Activity activity) {
    Dialog dialog = null;
    if (!Logger2.isEmpty(fragmentsAll)) {
      for (Fragment f : fragmentsAll) {
        if (f instanceof TwsBottomSheetDialogFragment && f instanceof SectionFragment) {
          dialog = ((SectionFragment) f).onCreateDialog(id, args, activity);
          if (dialog != null) {
            break;
          }
        }
      }
    }
    return dialog;
  }

  /**
   * Introduced to react on all permissions changes for nested SectionFragment
   */
  @Override
  public void storagePermissionsChanged(boolean isStorageWriteEnabled) {
    Fragment fragment;
    // Forwards only to direct child fragments that are SectionFragment.
    FragmentManager childFragmentManager = getChildFragmentManager();
    List<Fragment> fragments = childFragmentManager.getFragments();

    for (Fragment value : fragments) {
      fragment = value;
      if (fragment instanceof SectionFragment) {
        ((SectionFragment) fragment).storagePermissionsChanged(isStorageWriteEnabled);
      }
    }
  }
}
