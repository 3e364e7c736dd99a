/*
 * Shows one settings policy page, configured by a parcelled PolicyType read from the fragment
 * arguments. On binding, the toolbar title, an optional heading, up to two link buttons and an
 * optional image are filled from that PolicyType, and each is hidden when its data is absent. The
 * policy is observed only when the device is online; otherwise a connectivity dialog is shown
 * instead. The response arrives through readyPolicyContent, which hands it to the PolicyView.
 */
package com.calvirio.settings

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.calvirio.R
import com.calvirio.network.security.UserPolicyResponse
import com.calvirio.network.security.UserPolicyType
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.Global
import com.calvirio.utils.setOnDebounceClickListener
import com.calvirio.widgets.PolicyView

open class SettingsPolicyFragment : SettingsPolicyBaseFragment() {

    /**
     * Read once, on first use. requireArguments and requireNotNull throw if the fragment has no
     * PolicyType under SETTINGS_POLICY_TYPE.
     */
    protected val policyType: PolicyType by lazy {
        requireNotNull(requireArguments().getParcelable<PolicyType>(SETTINGS_POLICY_TYPE))
    }

    override val userPolicyType: UserPolicyType by lazy { policyType.type }

    override val viewResID = R.layout.fragment_settings_policy

    override fun onBindViewModel(view: View) {
        zimmerActivity?.setToolbarTitleString(policyType.title)
        // The heading view may be absent from the layout. An empty heading still has its text set
        // but ends up hidden, the same as a null one.
        if (this.view?.findViewById<TextView>(R.id.settingsPolicyHeading) != null) {
            val heading = policyType.heading
            if (heading != null) {
                this.view?.findViewById<TextView>(R.id.settingsPolicyHeading)?.text = heading
            }
            this.view?.findViewById<TextView>(R.id.settingsPolicyHeading)?.visibility =
                if (heading.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        setupButton1()
        setupButton2()

        if (this.view?.findViewById<ImageView>(R.id.settingsPolicyImage) != null) {
            val drawableRes = policyType.drawableRes
            if (drawableRes != null) {
                this.view?.findViewById<ImageView>(R.id.settingsPolicyImage)?.setImageResource(drawableRes)
            }
            this.view?.findViewById<ImageView>(R.id.settingsPolicyImage)?.visibility =
                if (drawableRes == null) View.GONE else View.VISIBLE
        }
        // When offline, observePolicy is not called during this binding, so the content stays
        // empty behind the dialog.
        if(!Global.isNetworkConnected(requireActivity())){
            DialogHelper.internetCheckDialog(requireActivity())
        }else {
            observePolicy()
        }

    }


    override fun onClick(v: View) {
    }

    /**
     * The button is shown only when the title is non-empty and the Intent is non-null; a title
     * without a link, or a link without a title, hides it.
     */
    protected open fun setupButton1() {
        val title1 = policyType.title1
        val link1 = policyType.link1
        if (title1.isNullOrEmpty() || link1 == null) {
            view?.findViewById<Button>(R.id.settingsPolicyButton)?.visibility = View.GONE
        } else {
            view?.findViewById<Button>(R.id.settingsPolicyButton)?.visibility = View.VISIBLE
            view?.findViewById<Button>(R.id.settingsPolicyButton)?.text = title1
            view?.findViewById<Button>(R.id.settingsPolicyButton)?.setOnDebounceClickListener {
                startActivity(link1)
            }
        }
    }

    /**
     * Applies the same rule as the first button, using title2 and link2 on the second button.
     */
    protected open fun setupButton2() {
        val title2 = policyType.title2
        val link2 = policyType.link2
        if (title2.isNullOrEmpty() || link2 == null) {
            view?.findViewById<Button>(R.id.settingsPolicyButton2)?.visibility = View.GONE
        } else {
            view?.findViewById<Button>(R.id.settingsPolicyButton2)?.visibility = View.VISIBLE
            view?.findViewById<Button>(R.id.settingsPolicyButton2)?.text = title2
            view?.findViewById<Button>(R.id.settingsPolicyButton2)?.setOnDebounceClickListener {
                startActivity(link2)
            }
        }
    }

    override fun readyPolicyContent(userPolicy: UserPolicyResponse) {
        view?.findViewById<PolicyView>(R.id.settingsPolicyContent)?.setUserPolicy(userPolicy)
    }

    /**
     * All page settings travel as one Parcelable; the heading, both buttons and the image default
     * to absent.
     */
    data class PolicyType(
            val title: Int,
            val type: UserPolicyType,
            val heading: String? = null,
            val title1: String? = null,
            val link1: Intent? = null,
            val title2: String? = null,
            val link2: Intent? = null,
            @DrawableRes val drawableRes: Int? = null,
    ) : Parcelable {

        // The names the settings screens build it with: the two buttons' texts and links, and the icon.
        constructor(mainString: Int, policyType: UserPolicyType, secondPolicyText: String? = null, secondPolicyIntent: Intent? = null,
                    thirdPolicyText: String? = null, thirdPolicyIntent: Intent? = null, @DrawableRes icon: Int? = null)
                : this(mainString, policyType, null, secondPolicyText, secondPolicyIntent, thirdPolicyText, thirdPolicyIntent, icon)

        /**
         * The field order here is the wire format. createFromParcel reads the same eight fields in
         * the same sequence, so adding or moving a field means changing both.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(title)
            // The enum is stored by name, so renaming a UserPolicyType constant stops older
            // parcels from being read back.
            dest.writeString(type.name)
            dest.writeString(heading)
            dest.writeString(title1)
            dest.writeParcelable(link1, flags)
            dest.writeString(title2)
            dest.writeParcelable(link2, flags)
            // presence flag, followed by the value when present
            if(drawableRes != null){
                dest.writeInt(1)
                dest.writeInt(drawableRes)
            }else{
                dest.writeInt(0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<PolicyType> {

            /**
             * Reads the fields in writeToParcel's order. The type read throws on a null string or
             * an unknown name. For the image, a 0 flag yields null and nothing more is read; a 1
             * flag is followed by the resource id, which is restored.
             */
            override fun createFromParcel(parcel: Parcel): PolicyType = PolicyType(
                title = parcel.readInt(),
                type = UserPolicyType.valueOf(parcel.readString()!!),
                heading = parcel.readString(),
                title1 = parcel.readString(),
                link1 = parcel.readParcelable(PolicyType::class.java.classLoader),
                title2 = parcel.readString(),
                link2 = parcel.readParcelable(PolicyType::class.java.classLoader),
                drawableRes = if(parcel.readInt() == 0) null else parcel.readInt(),
            )

            override fun newArray(size: Int): Array<PolicyType?> {
                return arrayOfNulls<PolicyType>(size)
            }
        }

    }
}
