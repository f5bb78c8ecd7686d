/*
 * Shows the path part of a Uri passed in the arguments under "pUri". With no arguments, or no such
 * key, the path view keeps the text from its layout.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class UriPathFragment : Fragment() {

    private var uri: Uri? = null
    private lateinit var pathView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let { args ->
            if (args.containsKey("pUri")) {
                uri = args.getParcelable("pUri")
            }
        }

        val root = inflater.inflate(ResourceIdBlockA.fragmentUriPath, container, false)
        pathView = root.findViewById(ResourceIds.tvPath)
        // A Uri without a path gives null text, which a TextView shows as empty.
        uri?.let { pathView.text = it.path }

        return root
    }

    companion object
}
