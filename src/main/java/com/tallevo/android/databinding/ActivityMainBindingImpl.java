/*
 * Concrete binding for activity_main that finds the layout's views and hands them to the
 * ActivityMainBinding constructor. A static table maps each view id to a slot in an 81-entry
 * array; the public constructor has the superclass walk the view tree with that table, and the
 * private constructor casts each slot to its field's type. The binding has no variables and no
 * observed fields, so its rebind cycle only sets and clears mDirtyFlags under a lock.
 * invalidateAll marks it dirty and requests a rebind, and executeBindings clears the flag without
 * touching any view.
 */
package com.tallevo.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tallevo.android.R;

public class ActivityMainBindingImpl extends ActivityMainBinding {

    /**
     * Left null, so the tree walk in mapBindings treats no part of the layout as an included
     * layout.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view's R.id to its slot in the bindings array; slots run from 1 to 80 with no gaps
     * or repeats, and slot 0 is left for the root view, which is matched separately.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Built once per class load and shared by every instance, so it must only be read after
        // this block runs.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.headerTitleText, 1);
        sViewsWithIds.put(R.id.deviceConfigStatusIndicator, 2);
        sViewsWithIds.put(R.id.deviceConfigStatusText, 3);
        sViewsWithIds.put(R.id.btnAdminAccess, 4);
        sViewsWithIds.put(R.id.btnExitKiosk, 5);
        sViewsWithIds.put(R.id.deviceInfoCard, 6);
        sViewsWithIds.put(R.id.modeChipText, 7);
        sViewsWithIds.put(R.id.missionChipText, 8);
        sViewsWithIds.put(R.id.healthChipText, 9);
        sViewsWithIds.put(R.id.surveyFreshText, 10);
        sViewsWithIds.put(R.id.smsStatusIndicator, 11);
        sViewsWithIds.put(R.id.dataStatusIndicator, 12);
        sViewsWithIds.put(R.id.wifiStatusIndicator, 13);
        sViewsWithIds.put(R.id.pwbeConnStatusIndicator, 14);
        sViewsWithIds.put(R.id.tilePowerStripe, 15);
        sViewsWithIds.put(R.id.tilePowerValue, 16);
        sViewsWithIds.put(R.id.tilePowerDetail, 17);
        sViewsWithIds.put(R.id.tileEnvStripe, 18);
        sViewsWithIds.put(R.id.tileEnvValue, 19);
        sViewsWithIds.put(R.id.tileEnvDetail, 20);
        sViewsWithIds.put(R.id.tileCoreStripe, 21);
        sViewsWithIds.put(R.id.tileCoreValue, 22);
        sViewsWithIds.put(R.id.tileCoreDetail, 23);
        sViewsWithIds.put(R.id.tileNetStripe, 24);
        sViewsWithIds.put(R.id.tileNetValue, 25);
        sViewsWithIds.put(R.id.tileNetDetail, 26);
        sViewsWithIds.put(R.id.tileCapStripe, 27);
        sViewsWithIds.put(R.id.tileCapValue, 28);
        sViewsWithIds.put(R.id.tileCapDetail, 29);
        sViewsWithIds.put(R.id.tileEvtStripe, 30);
        sViewsWithIds.put(R.id.tileEvtValue, 31);
        sViewsWithIds.put(R.id.tileEvtDetail, 32);
        sViewsWithIds.put(R.id.identityHeader, 33);
        sViewsWithIds.put(R.id.identitySummaryText, 34);
        sViewsWithIds.put(R.id.identityChevron, 35);
        sViewsWithIds.put(R.id.identityContainer, 36);
        sViewsWithIds.put(R.id.appVersionText, 37);
        sViewsWithIds.put(R.id.osVersionText, 38);
        sViewsWithIds.put(R.id.osUpdateText, 39);
        sViewsWithIds.put(R.id.pwbeFwText, 40);
        sViewsWithIds.put(R.id.shellVersionText, 41);
        sViewsWithIds.put(R.id.tNumberText, 42);
        sViewsWithIds.put(R.id.imeiBoxText, 43);
        sViewsWithIds.put(R.id.imeiText, 44);
        sViewsWithIds.put(R.id.imsiText, 45);
        sViewsWithIds.put(R.id.iccidText, 46);
        sViewsWithIds.put(R.id.wifiMacText, 47);
        sViewsWithIds.put(R.id.scheduleTitleText, 48);
        sViewsWithIds.put(R.id.tasksContainer, 49);
        sViewsWithIds.put(R.id.scheduleEmptyText, 50);
        sViewsWithIds.put(R.id.systemTasksHeader, 51);
        sViewsWithIds.put(R.id.systemTasksHeaderText, 52);
        sViewsWithIds.put(R.id.systemTasksChevron, 53);
        sViewsWithIds.put(R.id.systemTasksContainer, 54);
        sViewsWithIds.put(R.id.settingImageText, 55);
        sViewsWithIds.put(R.id.settingServerText, 56);
        sViewsWithIds.put(R.id.settingLoggingText, 57);
        sViewsWithIds.put(R.id.settingSoundText, 58);
        sViewsWithIds.put(R.id.rawFilesHeader, 59);
        sViewsWithIds.put(R.id.rawFilesChevron, 60);
        sViewsWithIds.put(R.id.rawFilesContainer, 61);
        sViewsWithIds.put(R.id.crontabContentText, 62);
        sViewsWithIds.put(R.id.confContentText, 63);
        sViewsWithIds.put(R.id.btnResetConfiguration, 64);
        sViewsWithIds.put(R.id.boxConfigurationCard, 65);
        sViewsWithIds.put(R.id.tvPwBeInfo, 66);
        sViewsWithIds.put(R.id.btnBoxInit, 67);
        sViewsWithIds.put(R.id.btnInitNewBox, 68);
        sViewsWithIds.put(R.id.btnNfcManager, 69);
        sViewsWithIds.put(R.id.btnEepromFlasher, 70);
        sViewsWithIds.put(R.id.btnBoxNetwork, 71);
        sViewsWithIds.put(R.id.btnAssignForfait, 72);
        sViewsWithIds.put(R.id.photoManagementCard, 73);
        sViewsWithIds.put(R.id.btnOpenPhotosFolder, 74);
        sViewsWithIds.put(R.id.btnOpenVideosFolder, 75);
        sViewsWithIds.put(R.id.btnDeleteKeepPhotos, 76);
        sViewsWithIds.put(R.id.btnDeletePendingPhotos, 77);
        sViewsWithIds.put(R.id.commissioningCard, 78);
        sViewsWithIds.put(R.id.btnFlashPwbe, 79);
        sViewsWithIds.put(R.id.btnProvisionQr, 80);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 81 is the root slot plus the 80 id slots; this count must stay larger than the highest
        // index put into sViewsWithIds, or the walk has no array slot for that view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 81, sIncludes, sViewsWithIds));
    }
    /**
     * Casts each array slot to the type of the matching ActivityMainBinding parameter; for example
     * the first parameter, appVersionText, takes bindings[37] because the table puts
     * R.id.appVersionText at 37. The 0 passed as local field count matches onFieldChange observing
     * nothing.
     */
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[37]
            , (android.widget.LinearLayout) bindings[65]
            , (android.widget.ImageButton) bindings[4]
            , (com.google.android.material.button.MaterialButton) bindings[72]
            , (com.google.android.material.button.MaterialButton) bindings[67]
            , (com.google.android.material.button.MaterialButton) bindings[71]
            , (com.google.android.material.button.MaterialButton) bindings[76]
            , (com.google.android.material.button.MaterialButton) bindings[77]
            , (com.google.android.material.button.MaterialButton) bindings[70]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[79]
            , (com.google.android.material.button.MaterialButton) bindings[68]
            , (com.google.android.material.button.MaterialButton) bindings[69]
            , (com.google.android.material.button.MaterialButton) bindings[74]
            , (com.google.android.material.button.MaterialButton) bindings[75]
            , (com.google.android.material.button.MaterialButton) bindings[80]
            , (com.google.android.material.button.MaterialButton) bindings[64]
            , (android.widget.LinearLayout) bindings[78]
            , (android.widget.TextView) bindings[63]
            , (android.widget.TextView) bindings[62]
            , (android.view.View) bindings[12]
            , (android.view.View) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[46]
            , (android.widget.ImageView) bindings[35]
            , (android.widget.LinearLayout) bindings[36]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[43]
            , (android.widget.TextView) bindings[44]
            , (android.widget.TextView) bindings[45]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[38]
            , (android.widget.LinearLayout) bindings[73]
            , (android.view.View) bindings[14]
            , (android.widget.TextView) bindings[40]
            , (android.widget.ImageView) bindings[60]
            , (android.widget.LinearLayout) bindings[61]
            , (android.widget.LinearLayout) bindings[59]
            , (android.widget.TextView) bindings[50]
            , (android.widget.TextView) bindings[48]
            , (android.widget.TextView) bindings[55]
            , (android.widget.TextView) bindings[57]
            , (android.widget.TextView) bindings[56]
            , (android.widget.TextView) bindings[58]
            , (android.widget.TextView) bindings[41]
            , (android.view.View) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageView) bindings[53]
            , (android.widget.LinearLayout) bindings[54]
            , (android.widget.LinearLayout) bindings[51]
            , (android.widget.TextView) bindings[52]
            , (android.widget.TextView) bindings[42]
            , (android.widget.LinearLayout) bindings[49]
            , (android.widget.TextView) bindings[29]
            , (android.view.View) bindings[27]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[23]
            , (android.view.View) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[20]
            , (android.view.View) bindings[18]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[32]
            , (android.view.View) bindings[30]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[26]
            , (android.view.View) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[17]
            , (android.view.View) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[66]
            , (android.widget.TextView) bindings[47]
            , (android.view.View) bindings[13]
            );
        // Slot 0 holds the layout's root, which is a ConstraintLayout; the cast fails if the
        // layout's root element changes type.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's tag once mapping is done, so the tag the library read while mapping
        // does not stay on the view.
        this.mboundView0.setTag(null);
        // Records this binding on the root view, so later binding lookups on the same view return
        // this instance instead of creating another.
        setRootTag(root);
        // Marks the binding dirty straight away so the first scheduled pass runs executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // mDirtyFlags is read and written under this object's lock because requestRebind can lead
        // to executeBindings running at a different time, possibly on another thread, from the
        // call that set the flag.
        synchronized(this) {
                // Only bit 0 is used, since there are no variables to give their own bits; any
                // nonzero value means a full rebind is pending.
                mDirtyFlags = 0x1L;
        }
        // Asks the superclass to schedule executeBindings instead of running it inline, so several
        // invalidations before the next frame collapse into one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings has run, including before the first
            // frame, because both the initial value and invalidateAll leave the flags nonzero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns true for any variableId and ignores the value; the binding holds no variable
        // fields, so nothing is stored and no rebind is requested.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With a local field count of 0 no observables are registered, so there are no field
        // changes to react to and no rebind is triggered.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There are no binding expressions to evaluate, so a pass only resets the flags to 0,
            // which makes hasPendingBindings report false afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
