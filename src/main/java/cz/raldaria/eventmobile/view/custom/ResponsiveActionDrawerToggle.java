/*
 * Drawer toggle that, besides driving the toolbar icon, emits drawer movement on mDrawerPublisher:
 * true while the drawer is off its closed position, false once it returns to zero offset in
 * standard navigation mode.
 */
package cz.raldaria.eventmobile.view.custom;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import io.reactivex.subjects.PublishSubject;

public class ResponsiveActionDrawerToggle extends ActionBarDrawerToggle {
    public ActionBar mActionBar;
    public PublishSubject<Boolean> mDrawerPublisher = PublishSubject.create();

    public ResponsiveActionDrawerToggle(ActionBar actionBar, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        mActionBar = actionBar;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // At zero offset in a non-standard navigation mode nothing is emitted.
        if (slideOffset == 0 && mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD)
            mDrawerPublisher.onNext(false);
        else if (slideOffset != 0)
            mDrawerPublisher.onNext(true);

        // The base class gets the offset clamped to 0..1, or always 0 when slide animation is
        // disabled.
        if (isDrawerSlideAnimationEnabled()) {
            super.onDrawerSlide(drawerView, Math.min(1f, Math.max(0, slideOffset)));
        } else {
            super.onDrawerSlide(drawerView, 0);
        }
    }
}
