/*
 * Loads the FYI notification settings in two chained requests and turns them into editable section
 * and property models for the fragment that implements FyiSettingsListener. subscribe starts
 * configSubscription and requests all configurations. allConfigListener stores that list and then
 * requests the active ones. activeListener merges the two lists and hands them to
 * applyActiveConfiguration, which builds FyiConfigurationData on the UI thread and releases
 * configSubscription. saveChanges sends edits back: a data change goes through saveConfiguration
 * on a worker thread, and a push change goes through savePushSettings. saveSubscription tracks
 * both, and callbacks release it. unsubscribe removes the GCM listener and releases both
 * subscriptions.
 */
package atws.shared.fyi;

import atws.activity.base.IBaseFragment;
import atws.shared.activity.base.ActivityHost;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseClient;
import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import feature.fyi.lib.model.FyiSectionModel;

import callbacks.DisclaimerCallback;

import fyi.ActiveConfigListener;
import fyi.AllConfigListener;
import fyi.DisclaimerId;
import fyi.FyiBounds;
import fyi.FyiItem;

import fyi.FyiDataService;

import textutil.TextUtil;

import utils.FeaturesHelper;
import utils.Logger2;
import utils.StringUtils;

import gcm.GcmAvailabilityListener;
import gcm.GcmRegistry;

public class FyiSettingsSubscriptionLogic {

    /**
     * Second stage of the load, requested only from allConfigListener. By then allConfigurations
     * holds the full list, which both merge calls use. An error ends the load by releasing
     * configSubscription.
     */
    public final ActiveConfigListener activeListener = new ActiveConfigListener() {
        @Override  public void onError(String errorMsg) { Logger2.err(errorMsg); releaseSubscription(configSubscription); }

        @Override public void onResult(int requestId, final List configs) {
            Logger2.log("FyiSettingsSubscriptionLogic.gotActiveConfiguration()");
            // Merges the two lists in both argument orders before the active list is applied.
            FyiDataService.mergeConfigurations(allConfigurations, configs);
            FyiDataService.mergeConfigurations(configs, allConfigurations);
            applyActiveConfiguration(configs);
        }

        @Override public void onComplete(int i) {}
    };

    /**
     * First stage of the load. It keeps the full list, then chains the active-configuration
     * request, but only when a FYI handler exists.
     */
    public final AllConfigListener allConfigListener = new AllConfigListener() {

        @Override public void onError(String errorMsg) { Logger2.err(errorMsg); releaseSubscription(configSubscription); }

        @Override
        public void onResult(int requestId, List configs) {
            Logger2.log("FyiSettingsSubscriptionLogic.gotAllConfiguration()");

            allConfigurations = configs;
            FyiDataService fyiHandler = BaseClient.getInstance().getFyiHandler();
            if (fyiHandler != null) {
                fyiHandler.requestActiveConfiguration(activeListener);
            }
        }

        @Override  public void onComplete(int i) {}
    };

    /**
     * Set by allConfigListener before the active request is sent; FyiConfigurationData.init reads
     * it as the source of sections.
     */
    public List allConfigurations;
    /**
     * Set once, on the UI thread, by the first applied active result; while it is non-null, later
     * active results are only released.
     */
    public List activeConfigurations;
    /**
     * Built lazily on the first applied result, reinitialised on later ones, and read by
     * saveChanges and getConfiguration.
     */
    public FyiConfigurationData configData;

    /**
     * configSubscription spans the configuration load and saveSubscription spans saving; both are
     * inner Subscription objects of the same host, so the host releases them.
     */
    public final ActivityHost.Subscription configSubscription;
    public final ActivityHost.Subscription saveSubscription;

    public final ActivityHost subscriptionHost;

    public FyiSettingsSubscriptionLogic(ActivityHost subscriptionHost) {
        this.subscriptionHost = subscriptionHost;
        this.configSubscription = subscriptionHost.new Subscription();
        this.saveSubscription =  subscriptionHost.new Subscription();
    }

    /**
     * configSubscription is started before the request, so a release from either listener comes
     * after the start.
     */
    public void subscribe() {
        Logger2.log("FyiSettingsSubscriptionLogic.subscribe()");
        configSubscription.start();
        GcmRegistry.addListener(m_gcmListener);
        FyiDataService fyiHandler = BaseClient.getInstance().getFyiHandler();
        if (fyiHandler != null) {
            fyiHandler.requestAllConfiguration(allConfigListener);
        }
    }

    /**
     * The GCM listener is removed first, so no availability update is posted to a screen that is
     * going away.
     */
    public void unsubscribe() {
        Logger2.log("FyiSettingsSubscriptionLogic.unsubscribe()");
        GcmRegistry.removeListener(m_gcmListener);
        releaseSubscription(this.configSubscription);
        releaseSubscription(this.saveSubscription);
    }

    /**
     * Every release in this class and in SaveCallback goes through this host call.
     */
    public void releaseSubscription(ActivityHost.SubscriptionState state) {
        subscriptionHost.releaseState(state);
    }

    /**
     * Does nothing until configData exists, which needs a finished load. For example, if the user
     * saves before the active configurations arrive, nothing is sent.
     */
    public void saveChanges() {
        Logger2.log("FYIConfigurationData.saveFyiConfig()");
        if (configData == null) {
            return;
        }

        // Marks the trade push advertisement as shown when a TP section is configured
        if (!AppConfig.INSTANCE.isTradePushAdvOnSettingsShown() && FeaturesHelper.instance().isTradePushAdvEnabled()) {
            // listFrom gives the full configuration list. The first item whose type code is "TP"
            // calls enableFyiPush, which only sets the shown flag.
            FyiConfigurationData.listFrom(configData).stream().filter(fyiItem -> isTradingPlatform(fyiItem)).findFirst().
                    ifPresent(fyiItem -> enableFyiPush(fyiItem));
        }

        // Leave when neither the section data nor the push toggle was edited since the last init.
        if (!configData.isDataChanged() && !configData.isPushChanged()) {
            return;
        }
        if (configData.isDataChanged()) {
            Logger2.log(" data was changed by user. start save...");
            // Started before the save is queued on the worker thread; SaveCallback releases it on
            // error or completion.
            saveSubscription.start();
            AppWorkerThread.getInstance().execute(() -> saveFyiConfig());
        }
        if (configData.isPushChanged()) {
            Logger2.log(" push notifications status was changed by user. start save...");
            PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
            if (persistentStorage != null) {
                // When both data and push changed, saveSubscription.start runs once in each
                // branch.
                saveSubscription.start();

                // The stored push flag and the GCM registration token read from user storage are
                // passed to savePushSettings.
                boolean oldPushChecked = persistentStorage.isPushEnabled();
                String token = persistentStorage.gcmRegistrationId();

                FyiDataService fyiHandler = BaseClient.getInstance().getFyiHandler();
                if (fyiHandler != null) {
                    fyiHandler.savePushSettings(token, oldPushChecked, new DisclaimerCallback() {
                        @Override
                        public void onError(String errorMsg) {
                            Logger2.err(errorMsg);
                        }

                        @Override
                        public void onComplete(int errorCode) {
                            releaseSubscription(saveSubscription);
                        }
                    });
                }
            } else {
                Logger2.err("Push notifications settings were not changed. UserPersistentStorage.instance()=null");
            }
        }
    }

    /**
     * All listener callbacks and the configData build run through the host's UI thread.
     */
    public void runOnActivity(Runnable runnable) {
        subscriptionHost.runOnUiThread(runnable);
    }

    /**
     * Applies only the first active result; if activeConfigurations is already set, the call just
     * releases configSubscription. Inside the runnable, activeConfigurations is assigned before
     * the listener check, so a result that arrives while no listener is attached or the host is
     * inactive still blocks later results. The finally block releases configSubscription even when
     * building the data throws.
     */
    public void applyActiveConfiguration(final List fyiItems) {
        if (activeConfigurations == null) {
            runOnActivity(new Runnable() {
                @Override
                public void run() {
                    try {
                        activeConfigurations = fyiItems;
                        FyiSettingsListener listener = getSettingsListener();
                        if (listener != null && subscriptionHost.isActive()) {
                            // The first result builds the model. A later init keeps existing
                            // sections and only resets the change flags and configList.
                            if (configData == null) {
                                configData = new FyiConfigurationData(allConfigurations, activeConfigurations);
                            } else {
                                configData.init(allConfigurations, activeConfigurations);
                            }
                            listener.onFyiSettings(configData);
                        }
                    } catch (Exception e) {
                        Logger2.logException(e);
                    } finally {
                        releaseSubscription(configSubscription);
                    }
                }
            });
        } else {
            releaseSubscription(this.configSubscription);
        }
    }

    /**
     * Returns the host's current fragment when it implements FyiSettingsListener, otherwise null,
     * so callers must check for null.
     */
    public FyiSettingsListener getSettingsListener() {
        IBaseFragment fragment = subscriptionHost.getFragment();
        if (fragment instanceof FyiSettingsListener) {
            return  (FyiSettingsListener) fragment;
        }
        return null;
    }

    public FyiConfigurationData getConfiguration() {
        return configData;
    }

    /**
     * Run on AppWorkerThread from saveChanges. It sends one FyiItem per section, built from the
     * user's current selections, and SaveCallback releases saveSubscription.
     */
    public final void saveFyiConfig() {
        Logger2.log("FYIConfigurationData.saveFyiConfig().run()");
        saveConfiguration(configData.buildActiveList(), new SaveCallback(this));
    }

    /**
     * When GCM availability changes, the listener is looked up on the calling thread and the
     * update is posted to the UI thread only while the host is active.
     */
    public final GcmAvailabilityListener m_gcmListener = new GcmAvailabilityListener() {
        @Override  public void onGcmAvailability(final GcmAvailability availability) {
            final FyiSettingsListener listener = getSettingsListener();
            if (listener != null && subscriptionHost.isActive()) {
                runOnActivity(new Runnable() {
                    @Override  public void run() {
                        listener.gcmAvailabilityUpdated(availability);
                    }
                });
            }
        }
    };

/* ---------- static helpers ---------- */

    public static boolean isTradingPlatform(FyiItem fyiItem) { return "TP".equals(fyiItem.getType().getCode()); }

    /**
     * The fyiItem argument is ignored; the only effect is recording that the trade push
     * advertisement was shown.
     */
    public static void enableFyiPush(FyiItem fyiItem) { AppConfig.INSTANCE.setTradePushAdvOnSettingsShown(true); }

    /**
     * With no FYI handler nothing is sent and the callback is not invoked, so a started
     * saveSubscription stays held.
     */
    public static void saveConfiguration(List fyiItems, DisclaimerCallback callback) {
        FyiDataService fyiHandler = BaseClient.getInstance().getFyiHandler();
        if (fyiHandler != null) {
            fyiHandler.saveConfiguration(fyiItems, callback);
        }
    }

/* ---------- Classes ---------- */

    public static class FyiConfigurationData {
        /**
         * Maps a type code to its FyiSectionData, one entry per distinct code in the full
         * configuration list.
         */
        public final Map sections = new HashMap();
        /**
         * The full configuration list as passed to init, used by listFrom in saveChanges.
         */
        public List configList;

        /**
         * Both flags are cleared by init and set only through markDataChanged and markPushChanged;
         * saveChanges reads them to decide what to send.
         */
        public boolean dataChanged;
        public boolean pushChanged;

        public FyiConfigurationData(List fyiItems, List fyiActiveItems) {
            init(fyiItems, fyiActiveItems);
        }

        public void markDataChanged() { dataChanged = true; }
        
        public void markPushChanged() { pushChanged = true; }

        public boolean isDataChanged() { return dataChanged; }
        
        public boolean isPushChanged() { return pushChanged; }
        
        public FyiSectionData getSection(String code) { return (FyiSectionData) sections.get(code); }
        
        public List getConfigList() { return configList; }
        
        public static List<FyiItem> listFrom(FyiConfigurationData fyiData) { return fyiData.configList; }
        
        /**
         * Builds one FyiItem per section, in HashMap iteration order, which has no defined
         * sequence, from each section's on state and current property ranges.
         */
        public List<FyiItem> buildActiveList() {
            Logger2.log("FyiSettingsSubscriptionLogic.FYIConfigurationData.buildActiveList()");
            List array = new ArrayList();
            for (Iterator it = sections.values().iterator(); it.hasNext(); ) {
                FyiSectionData section = (FyiSectionData) it.next();
                FyiItem fyiAction = section.buildConfiguration();
                array.add(fyiAction);
            }
            return array;
        }

        /**
         * Builds a section for each type code in allConfigs, pairing it with the item of the same
         * code in activeConfigs. Only the first item of each code is used, and sections are never
         * cleared, so on reinit an existing code keeps its earlier section and user edits. For
         * example, two items with code "TP" give one section, built from the first.
         */
        public void init(List allConfigs, List activeConfigs) {
            Logger2.log("FYIConfigurationData.init()");
            dataChanged = pushChanged = false;
            configList = allConfigs;
            for (Iterator it = allConfigs.iterator(); it.hasNext(); ) {
                FyiItem activeItem = (FyiItem) it.next();
                String definitionCode = activeItem.getType().getCode();
                if (!sections.containsKey(definitionCode)) {
                    FyiItem defaultItem = FyiDataService.findByCode(activeConfigs, definitionCode);
                    FyiSectionData sectionData = new FyiSectionData(activeItem, defaultItem);
                    sections.put(definitionCode, sectionData);
                }
            }
        } 
    }//FYIConfigurationData

    public static class FyiSectionData {
        /**
         * Taken from the full-configuration item; the other section state comes from the active
         * item.
         */
        public final FyiSectionModel type;
        public final Map properties = new HashMap();
        public boolean isOn;
        public boolean isDefault;
        public boolean visible;
        public String value;

        public boolean isVisible() { return visible; }
        
        /**
         * Reads value, visibility, the on state and the default flag from defaultItem, the active
         * configuration. Visible is true when value is non-empty or the item is visible. A hidden
         * section is forced on: with value "" and visible false, isOn becomes true. The allowed
         * property ranges come from activeItem, the full-configuration item.
         */
        public FyiSectionData(FyiItem activeItem, FyiItem defaultItem) {
            type = activeItem.getType();
            isDefault = defaultItem.isDefault();

            value = defaultItem.getValue();
            visible = !TextUtil.isEmpty(value) || defaultItem.isVisible();
            isOn = !visible || defaultItem.isOn();

            // Each property's bounds are encoded as "min|max|step". For example, "0|100|0.5" gives
            // min 0, max 100, step 0.5 and 1 decimal. Only the first occurrence of each property
            // code is kept.
            for (Iterator it = activeItem.getProperties().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry p = (Map.Entry) it.next();
                DisclaimerId propertyType = (DisclaimerId) p.getKey();
                FyiBounds propertyBound = (FyiBounds) p.getValue();
                
                String propertyCode = propertyType.getCode();
                
                if (!properties.containsKey(propertyCode)) {
                    String propertyBoundsCode = propertyBound.encode();
                    List items = StringUtils.split(propertyBoundsCode, "|");
                    
                    if (items.size() >= 3) {
                        String minStr  = (String) items.get(0);
                        String maxStr  = (String) items.get(1);
                        String stepStr = (String) items.get(2);
                        
                        float min, max, step;
                        try {
                            min   = Float.parseFloat(minStr);
                            max   = Float.parseFloat(maxStr);
                            step  = Float.parseFloat(stepStr);
                        } catch (NumberFormatException ex) {
                            Logger2.err("min|max|step parse error for input: " + propertyBoundsCode);
                            // Skips only this property when any of min, max or step does not
                            // parse.
                            continue;
                        }

                        // Decimals are counted from the step text: "0.25" gives 2 and "5" gives 0.
                        int dotPos = stepStr.indexOf('.');
                        int digitsAfterDot = 0;
                        if (dotPos != -1)
                            digitsAfterDot = stepStr.length() - dotPos - 1;

                        // The current selection comes from the same-code property of the active
                        // item, using only its min and max. If it is missing or shorter than two
                        // fields, both stay 0. If max fails to parse, a min that already parsed is
                        // kept. For example, "10|20|1" gives a selection of 10 to 20.
                        FyiBounds defaultFyiBound = findBound(defaultItem, propertyCode);
                        float defaultMin = 0, defaultMax = 0;
                        if (defaultFyiBound != null) {
                            String defaultPropertyBoundsCode = defaultFyiBound.encode();
                            List boundItems = StringUtils.split(defaultPropertyBoundsCode, "|");

                            if (boundItems.size() >= 2) {
                                String defaultMinStr  = (String) boundItems.get(0);
                                String defaultMaxStr  = (String) boundItems.get(1);

                                try {
                                    defaultMin = Float.parseFloat(defaultMinStr);
                                    defaultMax = Float.parseFloat(defaultMaxStr);
                                } catch (NumberFormatException ex) {
                                    Logger2.err("min|max parse error for input: " + defaultPropertyBoundsCode);
                                }
                            }
                        }
                        
                        FyiPropertyData propertyData = new FyiPropertyData( 
                                propertyType, min, max, step, digitsAfterDot, defaultMin, defaultMax);
                        properties.put(propertyCode, propertyData);
                    } else {
                        Logger2.err("invalid format of FYIPropertyBounds.encode(), expected min|max|step: " + propertyBoundsCode);
                    }
                }
            }//propertyTypes
        }//FYISectionData()

        /**
         * Linear search of defaultItem's properties by code; returns the first match, or null when
         * there is none.
         */
        public static FyiBounds findBound(FyiItem defaultItem, String name) {
            FyiBounds defaultBound = null;
            for (Iterator it = defaultItem.getProperties().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry p = (Map.Entry) it.next();
                DisclaimerId propertyType = (DisclaimerId) p.getKey();
                if (propertyType.getCode().equals(name)) {
                    defaultBound = (FyiBounds) p.getValue();
                    break;
                }
            }
            return defaultBound;
        }

        public boolean isOn() { return isOn; }
        
        public void setOn(boolean toOn) { isOn = toOn; }

        public FyiPropertyData getProperty(String propertyCode ) {
            return (FyiPropertyData) properties.get(propertyCode);
        }

        /**
         * Rebuilds a FyiItem from the section type, the default flag, the on state and each
         * property's current selection. value and visible are not copied into it.
         */
        public FyiItem buildConfiguration() {
            Logger2.log(" FyiSettingsSubscriptionLogic.FYISectionData.buildActiveConfiguration(type.code=" + type.getCode() + ") m_isOn=" + isOn);

            FyiItem activeConfiguration = new FyiItem(type, isDefault);
            activeConfiguration.setOn(isOn);

            Map map = activeConfiguration.getProperties();
            for (Iterator it = properties.values().iterator(); it.hasNext(); ) {
                FyiPropertyData propertyData = (FyiPropertyData) it.next();
                DisclaimerId propertyType = propertyData.getType();
                FyiBounds bounds = propertyData.buildActiveConfiguration();
                map.put(propertyType, bounds);
            }
            return activeConfiguration;
        }
        
        /**
         * True only for the "TP" section while the trade push advertisement is enabled and not yet
         * marked shown.
         */
        public boolean isTradingPlatformSection() {
            return type.getCode().equals("TP") && !AppConfig.INSTANCE.isTradePushAdvOnSettingsShown() && FeaturesHelper.instance().isTradePushAdvEnabled();
        }

        public String getValue() { return value; }
    };
    // FYISectionData


    public static class FyiPropertyData {
        public final DisclaimerId type;
        public final float min, max;
        /**
         * min, max, m_step and m_decimals are the fixed allowed range from the full configuration;
         * getBoundMin, getBoundMax, getStep and getDecimals expose them.
         */
        public final float m_step;
        public final int m_decimals;
        /**
         * The user's current selection. Despite their names, getMin, getMax, setMin and setMax
         * read and write these values, not the fixed bounds.
         */
        public float defaultMin, defaultMax;

        public float getMax() { return defaultMax; }
        
        public void setMax(float toMax) { defaultMax = toMax; }
        
        public float getMin() { return defaultMin; }
        
        public void setMin(float toMin) { defaultMin = toMin; }

        public FyiPropertyData(DisclaimerId type, float min, float max, float m_step, int m_decimals, float minDefault, float maxDefault) {
            this.type = type;
            this.min = min;
            this.max = max;
            this.m_step = m_step;
            this.m_decimals = m_decimals;
            this.defaultMin = minDefault;
            this.defaultMax = maxDefault;
        }

        /**
         * Sends only the current selection (defaultMin, defaultMax); the step and the fixed bounds
         * are not included.
         */
        public FyiBounds buildActiveConfiguration() {
            Logger2.log("  FyiSettingsSubscriptionLogic.FYIPropertyData.buildActiveConfiguration(type.code=" + type.getCode() + ") min=" + defaultMin + "; max=" + defaultMax);
            return new FyiBounds(defaultMin, defaultMax);
        }

        public DisclaimerId getType() { return type; }
        
        public float getStep() { return m_step; }
        
        public float getBoundMin() { return min; }
        
        public float getBoundMax() { return max; }
        
        public int getDecimals() { return m_decimals; }
    };

}
