/*
 * Builds the screen shown in the more tab. It reads the cached "SUBS" flag once, when the view is
 * created, and uses it both for the labels and for what the subscription button does. The other
 * buttons open the store page, a share sheet and the privacy policy through implicit intents.
 */
package com.ixrino.taskreminder.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.ixrino.taskreminder.R
import com.ixrino.taskreminder.subscription.SubsActivity

class MoreFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =inflater.inflate(R.layout.fragment_more,container,false)
        val currentVersion  =view.findViewById<MaterialButton>(R.id.current_version)
        val pro= view.findViewById<TextView>(R.id.pro)
        val privacy=view.findViewById<MaterialButton>(R.id.privacy)
        privacy.text=  getString(R.string.privacy_policy)
        val cancel = view.findViewById<MaterialButton>(R.id.cancel_subscription)
        val rateUsBtn =view.findViewById<MaterialButton>(R.id.rateus)
        rateUsBtn.text=getString(R.string.rate_us)
        val shareUsBtn =view.findViewById<MaterialButton>(R.id.shareus)
        shareUsBtn.text=getString(R.string.share)
        currentVersion.text = "Current Version : 2.8"
        currentVersion.background = null
        // Reads the key that MainActivity sets to 1 after an acknowledged purchase. A missing
        // activity gives null, which counts as not subscribed.
        val subs =activity?.getSharedPreferences("SUBS", Context.MODE_PRIVATE)?.getInt("name", 0)
        // Subscribers get the premium label, and everyone else sees the cancel button relabelled
        // as upgrade.
        if (subs==1) {
            pro.text=getString(R.string.premium_member)
        } else {
            cancel.text= getString(R.string.upgrade)
        }
        rateUsBtn.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.share_url)))) }
        shareUsBtn.setOnClickListener {
            // ACTION_SEND with type text/plain lets any sharing app receive the message and the
            // store link.
            val shareIntent  = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Minimalistic Task Reminder")
            shareIntent.putExtra(Intent.EXTRA_TEXT,"Never forget your Important task...Just set reminder.\n${getString(R.string.share_url)}")
            shareIntent.type = "text/plain"
            startActivity(shareIntent)
        }
        cancel.setOnClickListener {
            // Uses the value captured when the view was created, so a change made while the view
            // exists shows only after the view is recreated.
            if (subs==1) {
                // Subscribers go to the store's subscription management page.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
            } else {
                startActivity(Intent(context,SubsActivity::class.java))
                activity?.overridePendingTransition(R.anim.slideup,R.anim.fadeout)
            }
        }
        privacy.setOnClickListener {
            // Failures, such as having no app that can open the link, are printed and otherwise
            // ignored.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_url))
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return view
    }
}
