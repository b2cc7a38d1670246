/*
 * Binds a list of Car objects to ListView rows. getView inflates or reuses a row, fills in the
 * icon, maker, model, plate location, type, prefix and number, and wires two buttons. Before the
 * list is shown or tapped, the owner supplies the car list, plate locations, FragmentManager, App
 * and CarListFragment through setters. Each button stores its row position as a view tag. The two
 * shared click listeners read that tag back to pick the car, then open either a share-history
 * dialog or a car-details dialog.
 */
package jp.prironor.carsharing.fragment.list_adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.prironor.carsharing.App;
import jp.prironor.carsharing.R;
import jp.prironor.carsharing.fragment.CarDetailsDialogFragment;
import jp.prironor.carsharing.fragment.CarListFragment;
import jp.prironor.carsharing.fragment.CarsShareHistoryDialogFragment;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.NumberLocation;

public class CarListAdapter extends BaseAdapter {
    private static String TAG = CarListAdapter.class.getSimpleName();

    private Context context;
    App app;
    FragmentManager manager;
    CarListFragment carListFragment;
    private LayoutInflater layoutInflater = null;
    /**
     * Backing data for getCount, getItem and getView, which read it without a null check, so
     * setList must run before the adapter is attached to a view.
     */
    private ArrayList<Car> list;
    /**
     * Lookup table passed to NumberLocation.getNumberLocationName to turn a car's
     * number_location_id into display text.
     */
    ArrayList<NumberLocation> numberLocations;

    public void setApp(App app) {
        this.app = app;
    }

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public void setCarListFragment(CarListFragment carListFragment) {
        this.carListFragment = carListFragment;
    }

    public void setNumberLocations(ArrayList<NumberLocation> numberLocations) {
        this.numberLocations = numberLocations;
    }

    public CarListAdapter(@NonNull Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setList(ArrayList<Car> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the car's hashCode rather than its position, so two cars with equal
        // hash codes share an id.
        return this.list.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // 受け取ったビューがnullなら新しくビューを生成
            view = this.layoutInflater.inflate(R.layout.list_car_list_row, parent, false);
        }
        // このposition番目のデータを取得
        final Car car = this.list.get(position);
        // The fields are filled one after another. The plate number is zero-padded to four digits,
        // so 12 shows as "0012", and the number type is shown as a plain decimal.
        final ImageView carIcon = (ImageView) view.findViewById(R.id.imgCarIcon);
        Picasso.with(this.context).load(car.getImage_url()).into(carIcon);
        ((TextView) view.findViewById(R.id.txtMaker)).setText(car.getMaker());
        ((TextView) view.findViewById(R.id.txtModel)).setText(car.getModel());
        ((TextView) view.findViewById(R.id.txtNumberLocation)).setText(NumberLocation.getNumberLocationName(this.numberLocations, car.getNumber_location_id()));
        ((TextView) view.findViewById(R.id.txtNumberType)).setText(String.format("%d", car.getNumber_type()));
        ((TextView) view.findViewById(R.id.txtNumberPrefix)).setText(car.getNumber_prefix());
        ((TextView) view.findViewById(R.id.txtNumber)).setText(String.format("%04d", car.getNumber()));
        LinearLayout btnShareHistoryContainer = (LinearLayout)view.findViewById(R.id.btnShareHistoryContainer);
        ImageButton btnShareHistory = (ImageButton)view.findViewById(R.id.btnShareHistory);
        // Only the container is null-checked, so a row layout without it skips wiring both
        // share-history views. The position tag goes on both the button and its container so a tap
        // on either reaches the same listener. Setting the tag again on every bind keeps a
        // recycled row pointing at its current car.
        if (btnShareHistoryContainer != null) {
            btnShareHistory.setTag(position);
            btnShareHistory.setOnClickListener(this.clickBtnShareHistory);
            btnShareHistoryContainer.setTag(position);
            btnShareHistoryContainer.setOnClickListener(this.clickBtnShareHistory);
        }
        LinearLayout btnCarinfoContainer = (LinearLayout)view.findViewById(R.id.btnCarinfoContainer);
        ImageButton btnCarinfo = (ImageButton)view.findViewById(R.id.btnCarinfo);
        // Same tag-and-listener wiring as the share-history pair, applied to the car-details
        // button and its container.
        if (btnCarinfoContainer != null) {
            btnCarinfo.setTag(position);
            btnCarinfo.setOnClickListener(this.clickBtnCarinfo);
            btnCarinfoContainer.setTag(position);
            btnCarinfoContainer.setOnClickListener(this.clickBtnCarinfo);
        }
        return view;
    }

    /**
     * シェアヒストリーボタン
     */
    private View.OnClickListener clickBtnShareHistory = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in getView holds an Integer, and the cast unboxes it back to the row
            // position used to index list.
            int position = (int) view.getTag();
            final Car car = CarListAdapter.this.list.get(position);
            CarsShareHistoryDialogFragment dialog = new CarsShareHistoryDialogFragment();
            dialog.setCar(car);
            // Needs setManager to have been called, and the dialog receives only the tapped car.
            dialog.show(CarListAdapter.this.manager, CarsShareHistoryDialogFragment.TAG);
        }
    };

    /**
     * 車情報ボタン
     */
    private View.OnClickListener clickBtnCarinfo = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            final Car car = CarListAdapter.this.list.get(position);
            CarDetailsDialogFragment dialog = new CarDetailsDialogFragment();
            // The details dialog also receives App and the CarListFragment from the setters, so
            // all three must be set before a tap.
            dialog.setApp(CarListAdapter.this.app);
            dialog.setCar(car);
            dialog.setCarListFragment(CarListAdapter.this.carListFragment);
            dialog.show(CarListAdapter.this.manager, CarDetailsDialogFragment.TAG);
        }
    };

}
