/*
 * Top-bar base fragment that also carries a public, mutable stack of fragments.
 */
package com.prinevia.zips.base;

import androidx.fragment.app.Fragment;

import java.util.Stack;

public class FragmentHistory extends BaseTopBarFragment {

    public Stack<Fragment> fragmentStack = new Stack<>();

}
