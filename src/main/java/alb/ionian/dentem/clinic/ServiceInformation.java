/*
 * Shows one clinic service taken from the launching intent's "ServiceItem" extra, lets the user
 * change its name, price, category and currency, and sends updates or deletion through
 * Communicator. The category spinner writes its position into the service object as soon as a
 * selection is made, while the text fields and currency are copied in only when saving. Server
 * replies come back as ResponseEvent on the bus, which this activity hears only between onResume
 * and onPause. A matching update or delete reply requests the service list again and returns to
 * ClinicServices on the service's category page.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.utils.TextBarlow;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ServiceInformation extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	@BindView(R.id.service_categories_spinner)Spinner categoriesSpinner;
	@BindView(R.id.currency_spinner) Spinner currency;
	@BindView(R.id.service_name)EditText serviceName;
	@BindView(R.id.service_price) EditText servicePrice;
	@BindView(R.id.deleteService) TextView delete;
	
	/**
	 * Both menu items stay null until onCreateOptionsMenu runs, and onOptionsItemSelected toggles
	 * them without a check.
	 */
	private MenuItem edit;
	private MenuItem save;
	/**
	 * Read by the save path, the delete dialog and the bus handler, so all of them act on the same
	 * object.
	 */
	private ServiceItem service;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_profile);
		ButterKnife.bind(this);
		
        Toolbar toolbar = findViewById(R.id.toolbar); // get a reference to the toolbar
        toolbar.setTitle("");  // null the default title. This is done because we using a custom title.
        setSupportActionBar(toolbar);
        TextBarlow toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.service_information));
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// The intent must carry extras holding a ServiceItem; without extras getExtras returns
		// null and this line throws.
		service = (ServiceItem) getIntent().getExtras().getSerializable("ServiceItem");
		
		serviceName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
		servicePrice.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
	
		serviceName.setText(service.getName());
		servicePrice.setText(service.getPrice());
		
		// setEnabled(true) at the end of onCreate makes the delete link visible again, so the
		// screen opens in editing mode.
		delete.setVisibility(View.GONE);
		
		List<String> listCurrency = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.currencies)));
		List<String> listCategories = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.services)));
		
		SpinnerArrayAdapter categoriesAdapter = new SpinnerArrayAdapter(this, android.R.layout.simple_list_item_1,
		                                                                listCategories);
		SpinnerArrayAdapter adapterCurrency = new SpinnerArrayAdapter(this, android.R.layout.simple_list_item_1, listCurrency);
		
		categoriesAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		categoriesSpinner.setAdapter(categoriesAdapter);
        try {
            // The type id doubles as the category position, so "2" selects the third entry of the
            // services array.
            categoriesSpinner.setSelection(Integer.parseInt(service.getServiceTypeId()));
        } catch (Exception e) {
            // dacă nu are o valoare lasă cea setată prin default, primul.
        }
		// The listener is attached after the initial selection is set; from then on every category
		// change rewrites the service's type id, which later picks the page opened after save or
		// delete.
		categoriesSpinner.setOnItemSelectedListener(this);
		
		
		currency.setAdapter(adapterCurrency);
		// indexOf returns -1 when the stored currency is not in the array (null included), and max
		// turns that into 0, so the first currency is shown.
		currency.setSelection(Math.max(0, listCurrency.indexOf(service.getCurrency())));
		
		setEnabled(true);
	}
	
	@OnClick(R.id.deleteService)
	void onDeleteServiceClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sure_to_delete) + "?");
		builder.setCancelable(true);
		
		// The dialog closes at once; the delete result arrives later through the "Service
		// Deleted!" branch of onResponseEvent.
		builder.setPositiveButton(R.string.yes, (dialog, id) -> {
			new Communicator().deleteService(this, service.getServiceId());
			dialog.cancel();
		});
		
		builder.setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_save_menu, menu);
		this.edit = menu.findItem(R.id.edit);
		this.save = menu.findItem(R.id.save);
		// The menu starts in save mode to match the fields that onCreate left enabled.
		edit.setVisible(false);
		save.setVisible(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;
			
			case R.id.edit:
				save.setVisible(true);
				edit.setVisible(false);
				setEnabled(true);
				break;
			
			case R.id.save:
				// The menu switches to edit mode before saveService runs, so this happens even
				// when the empty-name check returns early.
				edit.setVisible(true);
				save.setVisible(false);
				saveService();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Inputs and the delete link always change together: editable means delete is shown, locked
	 * means it is gone.
	 */
	private void setEnabled(boolean isEnabled) {
		serviceName.setEnabled(isEnabled);
		servicePrice.setEnabled(isEnabled);
		categoriesSpinner.setEnabled(isEnabled);
		currency.setEnabled(isEnabled);
		if (isEnabled) delete.setVisibility(View.VISIBLE);
		else delete.setVisibility(View.GONE);
	}
	
	private void saveService() {
		
		// An empty name stops the save, copies nothing into the service and leaves the fields
		// editable; an empty price is accepted as is.
		if (serviceName.getText().toString().length() == 0) {
			Snackbar.make(serviceName, R.string.enter_services_name, Snackbar.LENGTH_SHORT).show();
			return;
		}
		
		service.setName(serviceName.getText().toString());
		service.setPrice(servicePrice.getText().toString());
		service.setCurrency(currency.getSelectedItem().toString());
		
		// Sends the whole object, including the type id set by onItemSelected, then locks the
		// fields until the user taps edit.
		new Communicator().updateService(this, service);
		setEnabled(false);
	}
	
	@Subscribe
	public void onResponseEvent(ResponseEvent event) {
		// Failed responses are ignored, and a successful reply only acts when its message matches
		// one of the two strings below exactly.
		if (event.getServerResponse()
		         .isSuccessful()) {
			if (event.getServerResponse()
			         .getMessage()
			         .equals("Service Updated!")) {
				Toast.makeText(this, R.string.service_updated, Toast.LENGTH_SHORT)
				     .show();
				Intent intent = new Intent(this, ClinicServices.class);
				Communicator communicator = new Communicator();
				// Asks for a fresh service list before leaving; that reply is handled by whichever
				// subscriber is registered at the time.
				communicator.getServices(this);
				// CLEAR_TOP brings an existing ClinicServices forward and removes the activities
				// above it, and finish closes this screen as well.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// The page is the type id, so type "3" opens page 3; the id must be numeric here
				// or parseInt throws.
				intent.putExtra("service_current_page", Integer.parseInt(service.getServiceTypeId()));
				startActivity(intent);
				finish();
			}
			
			if (event.getServerResponse()
			         .getMessage()
			         .equals("Service Deleted!")) {
				Toast.makeText(this, R.string.service_deleted, Toast.LENGTH_SHORT)
				     .show();
				Intent intent = new Intent(this, ClinicServices.class);
				Communicator communicator = new Communicator();
				communicator.getServices(this);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// Same rule as the update branch: a non-numeric type id makes parseInt throw here.
				intent.putExtra("service_current_page", Integer.parseInt(service.getServiceTypeId()));
				startActivity(intent);
				finish();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with unregister in onPause, so replies that arrive while the
		// screen is paused are not delivered here.
		BusProvider.getInstance()
		                      .register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance()
		                      .unregister(this);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
		// Stores the type id as text: the list position, as the services tabs read it.
		service.setServiceTypeId(position + "");
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	
	}
	
}
