package com.ixrino.taskreminder.ui

import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.plus

/**
 * A fragment that is a coroutine scope on the main thread. The scope is not cancelled with the
 * fragment, so a save launched just before the fragment closes still runs to the end.
 */
abstract class ParentFragment : Fragment(), CoroutineScope by MainScope() + Dispatchers.Main.immediate
