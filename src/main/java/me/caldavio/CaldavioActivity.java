package me.caldavio;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import me.caldavio.fragments.CaldavioFragment;

/**
 * The chat screen: shows CaldavioFragment.
 */
public class CaldavioActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caldavio);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.caldavio_chat, new CaldavioFragment()).commit();
        }
    }
}
