/*
 * Shows the home tab's game and Refer and Win buttons, and starts the matching activity with
 * extras read from a shared HomeVariables. onCreateView only finds the buttons and subscribes to
 * the activity-scoped HomeViewModel. Visibility and click wiring happen in afterInitialization
 * each time the LiveData delivers a value, so the buttons do nothing until the first value
 * arrives. gameIntent adds the extras common to all games, and each game's click adds its own
 * prize.
 */
package com.teltezo.coinplix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.teltezo.coinplix.OneVOneMatchFindOpponentActivity;
import com.teltezo.coinplix.PopTheBalloonsFindOpponentActivity;
import com.teltezo.coinplix.PopTheBalloonsWordsFindOpponentActivity;
import com.teltezo.coinplix.R;
import com.teltezo.coinplix.ReferAndWinActivity;
import com.teltezo.coinplix.models.HomeVariables;
import com.teltezo.coinplix.viewmodels.HomeViewModel;

/**
 * Home tab: the entries that start the three games and Refer and Win, with the extras each reads.
 */
public class HomeFragment extends Fragment {

    /**
     * Kept as fields so afterInitialization, called later from the observer, can reach the buttons
     * found in onCreateView.
     */
    private Button buttonDigTheCoins, buttonPopTheBalloons, buttonPopTheBalloonsWords, buttonReferAndWin;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        buttonDigTheCoins = root.findViewById(R.id.fragment_home_button_dig_the_coins);
        buttonPopTheBalloons = root.findViewById(R.id.fragment_home_button_pop_the_balloons);
        buttonPopTheBalloonsWords = root.findViewById(R.id.fragment_home_button_pop_the_balloons_words);
        buttonReferAndWin = root.findViewById(R.id.fragment_home_button_refer_and_win);

        // Taken from the inflated view and captured by the observer and the click handlers to
        // build their intents.
        final Context context = root.getContext();
        // Scoped to the activity, so the fragment reads the same HomeVariables that the activity
        // stores, not a new empty instance.
        HomeViewModel model = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        // Bound to the view lifecycle: updates stop when the view is destroyed, and a recreated
        // view's new observer gets the latest value again.
        model.getHomeVariables().observe(getViewLifecycleOwner(), new Observer<HomeVariables>() {
            @Override
            public void onChanged(HomeVariables homeVariables) {
                afterInitialization(context, homeVariables);
            }
        });
        return root;
    }

    private void afterInitialization(final Context context, final HomeVariables homeVariables) {
        // A flag shows its button only when it is exactly 1; 0 or any other value hides it. The
        // two Pop the Balloons buttons are not changed here.
        buttonDigTheCoins.setVisibility(homeVariables.getIsDigTheCoinsAvailable() == 1 ? View.VISIBLE : View.GONE);
        buttonReferAndWin.setVisibility(homeVariables.getIsReferAndWinAvailable() == 1 ? View.VISIBLE : View.GONE);

        // Listeners are replaced on each update and capture that update's homeVariables, so a
        // click uses the most recent values.
        buttonDigTheCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = gameIntent(context, OneVOneMatchFindOpponentActivity.class, homeVariables);
                intent.putExtra("digTheCoinsPrize", homeVariables.getDigTheCoinsPrize());
                startActivity(intent);
            }
        });
        buttonPopTheBalloons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = gameIntent(context, PopTheBalloonsFindOpponentActivity.class, homeVariables);
                intent.putExtra("popTheBalloonsPrize", homeVariables.getPopTheBalloonsPrize());
                startActivity(intent);
            }
        });
        buttonPopTheBalloonsWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = gameIntent(context, PopTheBalloonsWordsFindOpponentActivity.class, homeVariables);
                // Both balloon variants send the same prize under the same extra key.
                intent.putExtra("popTheBalloonsPrize", homeVariables.getPopTheBalloonsPrize());
                startActivity(intent);
            }
        });
        buttonReferAndWin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not use gameIntent: Refer and Win gets the referral code and the four raw
                // prize values instead of photoUri and nonWinnerPoints.
                Intent intent = new Intent(context, ReferAndWinActivity.class);
                intent.putExtra("userId", homeVariables.getUserId());
                intent.putExtra("referralCode", homeVariables.getReferralCode());
                intent.putExtra("appUrl", homeVariables.getAppUrl());
                intent.putExtra("rewardUplinePoints", homeVariables.getRewardUplinePoints());
                intent.putExtra("raw1stPlace", homeVariables.getRaw1stPlace());
                intent.putExtra("raw2ndPlace", homeVariables.getRaw2ndPlace());
                intent.putExtra("raw3rdPlace", homeVariables.getRaw3rdPlace());
                intent.putExtra("rawConsolation", homeVariables.getRawConsolation());
                startActivity(intent);
            }
        });
    }

    // The extras every game's find-opponent screen reads; the caller adds the game's prize.
    private Intent gameIntent(Context context, Class<?> activity, HomeVariables homeVariables) {
        // The class passed in picks the screen that opens; the four extras are the same for every
        // game.
        Intent intent = new Intent(context, activity);
        intent.putExtra("userId", homeVariables.getUserId());
        intent.putExtra("photoUri", homeVariables.getPhotoUri());
        intent.putExtra("appUrl", homeVariables.getAppUrl());
        intent.putExtra("nonWinnerPoints", homeVariables.getNonWinnerPoints());
        return intent;
    }
}
