package my.com.jallevo.salesapplite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Home screen of MainActivity. The action bar, and with it the drawer button, is hidden on home,
 * so its button opens the navigation drawer.
 */
public class f_home extends androidx.fragment.app.Fragment {

    public f_home() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_home, null);

        Button button_menu = view.findViewById(R.id.button_menu);
        button_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openNaviDrawer();
            }
        });

        return view;
    }

}
