package com.torvoria.sgbustime;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

/**
 * The start: a drawer whose items put each screen in R.id.content, beginning with the home screen.
 * At the top level the home button shows the menu icon and opens the drawer; on a pushed screen
 * (the fragments set the up arrow) it goes back.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    LTADataMall lta;
    DrawerLayout drawer;
    NavigationView nav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lta = new LTADataMall(this);
        drawer = findViewById(R.id.drawer);
        nav = findViewById(R.id.nav);
        nav.setNavigationItemSelectedListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            }
        });

        if (savedInstanceState == null)
            onNavigationItemSelected(nav.getMenu().findItem(R.id.i1));
        else {
            // A home screen the system restores is not built by newInstance, so it is handed the drawer here.
            HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentByTag("fm_home");
            if (home != null) home.menu = nav;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            onBackPressed();
        else
            drawer.openDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fm;
        int id = item.getItemId();
        if (id == R.id.i2) fm = BusStopsFragment.newInstance(lta);
        else if (id == R.id.i3) fm = BusServicesFragment.newInstance(lta);
        else if (id == R.id.i4) fm = NearbyFragment.newInstance(lta);
        else if (id == R.id.i5) fm = InfoFragment.newInstance();
        else fm = HomeFragment.newInstance(lta, nav);

        // Screens pushed on top of the current one are dropped first.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fm, id == R.id.i1 ? "fm_home" : null).commit();
        nav.setCheckedItem(id);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
