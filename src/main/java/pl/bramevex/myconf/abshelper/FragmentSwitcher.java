/*
 * Contract for hosts that put a Fragment into a container layout, by switching with optional
 * animation and tag, or as default details.
 */
package pl.bramevex.myconf.abshelper;

import androidx.fragment.app.Fragment;

@SuppressWarnings("unused")
public interface FragmentSwitcher {

  void switchFragment(
      final int container_layout_res_id,
      final Fragment fragment,
      final Integer transitionAnimationId,
      final String tag);

  void setDefaultDetailsFragment(
      final int container_layout_res_id,
      final Fragment fragment);
}
