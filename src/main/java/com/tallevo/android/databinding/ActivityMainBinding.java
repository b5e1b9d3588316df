/*
 * Exposes each view with an id in the activity_main layout as a public final field, so activity
 * code can reach its widgets directly. The static inflate and bind methods are the entry points:
 * they pass R.layout.activity_main and a binding component to ViewDataBinding, and the data
 * binding library builds the concrete subclass. That subclass finds the views and passes them by
 * position into the protected constructor, which only stores them. The inflate and bind overloads
 * that take no component fill it from DataBindingUtil.getDefaultComponent() and then delegate to
 * the deprecated overloads that do take one.
 */
package com.tallevo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.tallevo.android.R;
import com.google.android.material.button.MaterialButton;

/**
 * Generated binding for activity_main.xml.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {

    
    /**
     * Every field below is assigned exactly once, in the constructor, and points at a view inside
     * the inflated layout. Declaration order is sorted by name and matches the constructor's
     * parameter order, which subclasses fill by position, so inserting a field means inserting its
     * parameter at the same place.
     */
    public final android.widget.TextView appVersionText;
    public final android.widget.LinearLayout boxConfigurationCard;
    /**
     * Typed as ImageButton, not MaterialButton like the other btn fields, so MaterialButton-only
     * methods are not available on it without a cast.
     */
    public final android.widget.ImageButton btnAdminAccess;
    public final MaterialButton btnAssignForfait;
    public final MaterialButton btnBoxInit;
    public final MaterialButton btnBoxNetwork;
    public final MaterialButton btnDeleteKeepPhotos;
    public final MaterialButton btnDeletePendingPhotos;
    public final MaterialButton btnEepromFlasher;
    public final MaterialButton btnExitKiosk;
    public final MaterialButton btnFlashPwbe;
    public final MaterialButton btnInitNewBox;
    public final MaterialButton btnNfcManager;
    public final MaterialButton btnOpenPhotosFolder;
    public final MaterialButton btnOpenVideosFolder;
    public final MaterialButton btnProvisionQr;
    public final MaterialButton btnResetConfiguration;
    /**
     * The card fields are LinearLayouts, so callers can toggle a whole section's visibility or add
     * children to it.
     */
    public final android.widget.LinearLayout commissioningCard;
    public final android.widget.TextView confContentText;
    public final android.widget.TextView crontabContentText;
    /**
     * The status indicator fields are plain Views, so only generic View calls such as
     * setBackground or setVisibility apply to them without a cast.
     */
    public final android.view.View dataStatusIndicator;
    public final android.view.View deviceConfigStatusIndicator;
    public final android.widget.TextView deviceConfigStatusText;
    public final android.widget.LinearLayout deviceInfoCard;
    public final android.widget.TextView headerTitleText;
    public final android.widget.TextView healthChipText;
    public final android.widget.TextView iccidText;
    /**
     * Each chevron ImageView is declared next to a header and a container LinearLayout sharing its
     * prefix (identity, rawFiles, systemTasks); the fields only hold the three views, and any
     * collapse behaviour must be wired up by callers.
     */
    public final android.widget.ImageView identityChevron;
    public final android.widget.LinearLayout identityContainer;
    public final android.widget.LinearLayout identityHeader;
    public final android.widget.TextView identitySummaryText;
    public final android.widget.TextView imeiBoxText;
    public final android.widget.TextView imeiText;
    public final android.widget.TextView imsiText;
    public final android.widget.TextView missionChipText;
    public final android.widget.TextView modeChipText;
    public final android.widget.TextView osUpdateText;
    public final android.widget.TextView osVersionText;
    public final android.widget.LinearLayout photoManagementCard;
    public final android.view.View pwbeConnStatusIndicator;
    public final android.widget.TextView pwbeFwText;
    public final android.widget.ImageView rawFilesChevron;
    public final android.widget.LinearLayout rawFilesContainer;
    public final android.widget.LinearLayout rawFilesHeader;
    public final android.widget.TextView scheduleEmptyText;
    public final android.widget.TextView scheduleTitleText;
    public final android.widget.TextView settingImageText;
    public final android.widget.TextView settingLoggingText;
    public final android.widget.TextView settingServerText;
    public final android.widget.TextView settingSoundText;
    public final android.widget.TextView shellVersionText;
    public final android.view.View smsStatusIndicator;
    public final android.widget.TextView surveyFreshText;
    public final android.widget.ImageView systemTasksChevron;
    public final android.widget.LinearLayout systemTasksContainer;
    public final android.widget.LinearLayout systemTasksHeader;
    public final android.widget.TextView systemTasksHeaderText;
    public final android.widget.TextView tNumberText;
    /**
     * A LinearLayout, so its children can be added or removed at runtime, unlike the fixed
     * TextViews around it.
     */
    public final android.widget.LinearLayout tasksContainer;
    /**
     * The tile fields come in triples for each of Cap, Core, Env, Evt, Net and Power: a Detail
     * TextView, a Stripe View and a Value TextView.
     */
    public final android.widget.TextView tileCapDetail;
    public final android.view.View tileCapStripe;
    public final android.widget.TextView tileCapValue;
    public final android.widget.TextView tileCoreDetail;
    public final android.view.View tileCoreStripe;
    public final android.widget.TextView tileCoreValue;
    public final android.widget.TextView tileEnvDetail;
    public final android.view.View tileEnvStripe;
    public final android.widget.TextView tileEnvValue;
    public final android.widget.TextView tileEvtDetail;
    public final android.view.View tileEvtStripe;
    public final android.widget.TextView tileEvtValue;
    public final android.widget.TextView tileNetDetail;
    public final android.view.View tileNetStripe;
    public final android.widget.TextView tileNetValue;
    public final android.widget.TextView tilePowerDetail;
    public final android.view.View tilePowerStripe;
    public final android.widget.TextView tilePowerValue;
    public final android.widget.TextView tvPwBeInfo;
    public final android.widget.TextView wifiMacText;
    public final android.view.View wifiStatusIndicator;

    /**
     * Stores the views handed in by a subclass; the parameter list is positional, so a subclass
     * that passes two arguments in swapped order compiles whenever both have the same type and
     * leaves the two fields pointing at each other's views.
     */
    protected ActivityMainBinding(final Object _bindingComponent, final View _root, final int _localFieldCount
        , final android.widget.TextView appVersionText
        , final android.widget.LinearLayout boxConfigurationCard
        , final android.widget.ImageButton btnAdminAccess
        , final MaterialButton btnAssignForfait
        , final MaterialButton btnBoxInit
        , final MaterialButton btnBoxNetwork
        , final MaterialButton btnDeleteKeepPhotos
        , final MaterialButton btnDeletePendingPhotos
        , final MaterialButton btnEepromFlasher
        , final MaterialButton btnExitKiosk
        , final MaterialButton btnFlashPwbe
        , final MaterialButton btnInitNewBox
        , final MaterialButton btnNfcManager
        , final MaterialButton btnOpenPhotosFolder
        , final MaterialButton btnOpenVideosFolder
        , final MaterialButton btnProvisionQr
        , final MaterialButton btnResetConfiguration
        , final android.widget.LinearLayout commissioningCard
        , final android.widget.TextView confContentText
        , final android.widget.TextView crontabContentText
        , final android.view.View dataStatusIndicator
        , final android.view.View deviceConfigStatusIndicator
        , final android.widget.TextView deviceConfigStatusText
        , final android.widget.LinearLayout deviceInfoCard
        , final android.widget.TextView headerTitleText
        , final android.widget.TextView healthChipText
        , final android.widget.TextView iccidText
        , final android.widget.ImageView identityChevron
        , final android.widget.LinearLayout identityContainer
        , final android.widget.LinearLayout identityHeader
        , final android.widget.TextView identitySummaryText
        , final android.widget.TextView imeiBoxText
        , final android.widget.TextView imeiText
        , final android.widget.TextView imsiText
        , final android.widget.TextView missionChipText
        , final android.widget.TextView modeChipText
        , final android.widget.TextView osUpdateText
        , final android.widget.TextView osVersionText
        , final android.widget.LinearLayout photoManagementCard
        , final android.view.View pwbeConnStatusIndicator
        , final android.widget.TextView pwbeFwText
        , final android.widget.ImageView rawFilesChevron
        , final android.widget.LinearLayout rawFilesContainer
        , final android.widget.LinearLayout rawFilesHeader
        , final android.widget.TextView scheduleEmptyText
        , final android.widget.TextView scheduleTitleText
        , final android.widget.TextView settingImageText
        , final android.widget.TextView settingLoggingText
        , final android.widget.TextView settingServerText
        , final android.widget.TextView settingSoundText
        , final android.widget.TextView shellVersionText
        , final android.view.View smsStatusIndicator
        , final android.widget.TextView surveyFreshText
        , final android.widget.ImageView systemTasksChevron
        , final android.widget.LinearLayout systemTasksContainer
        , final android.widget.LinearLayout systemTasksHeader
        , final android.widget.TextView systemTasksHeaderText
        , final android.widget.TextView tNumberText
        , final android.widget.LinearLayout tasksContainer
        , final android.widget.TextView tileCapDetail
        , final android.view.View tileCapStripe
        , final android.widget.TextView tileCapValue
        , final android.widget.TextView tileCoreDetail
        , final android.view.View tileCoreStripe
        , final android.widget.TextView tileCoreValue
        , final android.widget.TextView tileEnvDetail
        , final android.view.View tileEnvStripe
        , final android.widget.TextView tileEnvValue
        , final android.widget.TextView tileEvtDetail
        , final android.view.View tileEvtStripe
        , final android.widget.TextView tileEvtValue
        , final android.widget.TextView tileNetDetail
        , final android.view.View tileNetStripe
        , final android.widget.TextView tileNetValue
        , final android.widget.TextView tilePowerDetail
        , final android.view.View tilePowerStripe
        , final android.widget.TextView tilePowerValue
        , final android.widget.TextView tvPwBeInfo
        , final android.widget.TextView wifiMacText
        , final android.view.View wifiStatusIndicator
    ) {
        // Hands the component, the root view and the count of observed local fields to
        // ViewDataBinding before any field is assigned; the superclass keeps the root and sizes
        // its field-listener storage from the count.
        super(_bindingComponent, _root, _localFieldCount);
        // The following assignments only copy references; nothing here checks for null, so a view
        // missing from the layout leaves its field null.
        this.appVersionText = appVersionText;
        this.boxConfigurationCard = boxConfigurationCard;
        this.btnAdminAccess = btnAdminAccess;
        this.btnAssignForfait = btnAssignForfait;
        this.btnBoxInit = btnBoxInit;
        this.btnBoxNetwork = btnBoxNetwork;
        this.btnDeleteKeepPhotos = btnDeleteKeepPhotos;
        this.btnDeletePendingPhotos = btnDeletePendingPhotos;
        this.btnEepromFlasher = btnEepromFlasher;
        this.btnExitKiosk = btnExitKiosk;
        this.btnFlashPwbe = btnFlashPwbe;
        this.btnInitNewBox = btnInitNewBox;
        this.btnNfcManager = btnNfcManager;
        this.btnOpenPhotosFolder = btnOpenPhotosFolder;
        this.btnOpenVideosFolder = btnOpenVideosFolder;
        this.btnProvisionQr = btnProvisionQr;
        this.btnResetConfiguration = btnResetConfiguration;
        this.commissioningCard = commissioningCard;
        this.confContentText = confContentText;
        this.crontabContentText = crontabContentText;
        this.dataStatusIndicator = dataStatusIndicator;
        this.deviceConfigStatusIndicator = deviceConfigStatusIndicator;
        this.deviceConfigStatusText = deviceConfigStatusText;
        this.deviceInfoCard = deviceInfoCard;
        this.headerTitleText = headerTitleText;
        this.healthChipText = healthChipText;
        this.iccidText = iccidText;
        this.identityChevron = identityChevron;
        this.identityContainer = identityContainer;
        this.identityHeader = identityHeader;
        this.identitySummaryText = identitySummaryText;
        this.imeiBoxText = imeiBoxText;
        this.imeiText = imeiText;
        this.imsiText = imsiText;
        this.missionChipText = missionChipText;
        this.modeChipText = modeChipText;
        this.osUpdateText = osUpdateText;
        this.osVersionText = osVersionText;
        this.photoManagementCard = photoManagementCard;
        this.pwbeConnStatusIndicator = pwbeConnStatusIndicator;
        this.pwbeFwText = pwbeFwText;
        this.rawFilesChevron = rawFilesChevron;
        this.rawFilesContainer = rawFilesContainer;
        this.rawFilesHeader = rawFilesHeader;
        this.scheduleEmptyText = scheduleEmptyText;
        this.scheduleTitleText = scheduleTitleText;
        this.settingImageText = settingImageText;
        this.settingLoggingText = settingLoggingText;
        this.settingServerText = settingServerText;
        this.settingSoundText = settingSoundText;
        this.shellVersionText = shellVersionText;
        this.smsStatusIndicator = smsStatusIndicator;
        this.surveyFreshText = surveyFreshText;
        this.systemTasksChevron = systemTasksChevron;
        this.systemTasksContainer = systemTasksContainer;
        this.systemTasksHeader = systemTasksHeader;
        this.systemTasksHeaderText = systemTasksHeaderText;
        this.tNumberText = tNumberText;
        this.tasksContainer = tasksContainer;
        this.tileCapDetail = tileCapDetail;
        this.tileCapStripe = tileCapStripe;
        this.tileCapValue = tileCapValue;
        this.tileCoreDetail = tileCoreDetail;
        this.tileCoreStripe = tileCoreStripe;
        this.tileCoreValue = tileCoreValue;
        this.tileEnvDetail = tileEnvDetail;
        this.tileEnvStripe = tileEnvStripe;
        this.tileEnvValue = tileEnvValue;
        this.tileEvtDetail = tileEvtDetail;
        this.tileEvtStripe = tileEvtStripe;
        this.tileEvtValue = tileEvtValue;
        this.tileNetDetail = tileNetDetail;
        this.tileNetStripe = tileNetStripe;
        this.tileNetValue = tileNetValue;
        this.tilePowerDetail = tilePowerDetail;
        this.tilePowerStripe = tilePowerStripe;
        this.tilePowerValue = tilePowerValue;
        this.tvPwBeInfo = tvPwBeInfo;
        this.wifiMacText = wifiMacText;
        this.wifiStatusIndicator = wifiStatusIndicator;
    }

    
    /**
     * Inflates activity_main with the library's default component; with attachToRoot false, root
     * only supplies layout parameters and the returned binding's root view is left detached.
     */
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot) {
        // getDefaultComponent() returns whatever component was set app-wide, or null if none was
        // set, and that value is passed straight through.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    /**
     * Deprecated because the component is meant to be supplied app-wide rather than per call; the
     * non-deprecated overload above is the usual way in.
     */
    @Deprecated
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final Object component) {
        // inflateInternal inflates the layout and returns the binding that the library creates for
        // it; the cast holds because the layout resource is fixed to activity_main here.
        return (ActivityMainBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
    }
    
    /**
     * Shortcut for inflating with no parent, for example in
     * Activity.setContentView(binding.getRoot()) after the call.
     */
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final Object component) {
        // Passes a null parent and attachToRoot false, so the inflated root has no layout
        // parameters from a parent and must be added to a container or set as content by the
        // caller.
        return (ActivityMainBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_main, null, false, component);
    }
    
    /**
     * Binds a view that was already inflated from activity_main, for example one set with
     * setContentView(int); the view must be that layout's root, since the binding is looked up by
     * R.layout.activity_main.
     */
    public static ActivityMainBinding bind(@NonNull final View view) {
        // Same default-component lookup as the inflate overloads, so both paths produce bindings
        // configured the same way.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static ActivityMainBinding bind(@NonNull final View view, @Nullable final Object component) {
        // Calls ViewDataBinding's protected static bind, which asks the library to bind the view
        // for the given layout id; the cast relies on that id being activity_main.
        return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
    }
}
