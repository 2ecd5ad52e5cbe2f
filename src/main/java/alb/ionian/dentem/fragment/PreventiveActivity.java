/*
 * Builds a pre-bill or an invoice for one patient, saves it to a server and renders it as a signed
 * PDF with a tooth chart. Two lists run side by side. preventives holds what the screen and PDF
 * show, and invoiceRows holds what is sent as JSON, so every add or remove changes both at the
 * same index before initTable rebuilds the on-screen table. The service catalogue comes from
 * Helper. Canada and United States clinics match it against the treatments passed in the intent,
 * and other clinics use their own service items; the clinic state string chooses that branch
 * throughout. Saving goes through Communicator and ends when a bus ResponseEvent arrives while the
 * activity is resumed. A PDF needs a signature bitmap from SignatureActivity and at least one row,
 * and is then written as header, content and footer tables, with the tooth chart and signature
 * placed at fixed positions before the file is opened.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.SignatureActivity;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.ServicePriceEvent;
import alb.ionian.dentem.interfaces.FabClickedListener;
import alb.ionian.dentem.models.InvoiceRow;
import alb.ionian.dentem.models.Preventive;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.Treatment;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.FlipCheckBox;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PreventiveActivity extends AppCompatActivity implements View.OnClickListener, FabClickedListener {

    /**
     * Display rows (service text, price, quantity, currency, teeth), index-aligned with
     * invoiceRows; both are put into the saved-state bundle and restored together in onCreate.
     */
    private ArrayList<Preventive> preventives;
    /**
     * In the non-North-American branch, serviceNames, serviceIds, servicePrices and currencies are
     * filled in lockstep from serviceItems, so one index addresses all four. In the Canada and
     * United States branches only names and ids are filled, and prices and currencies stay empty.
     */
    private ArrayList<String> serviceNames;
    private ArrayList<String> serviceIds;
    private ArrayList<String> servicePrices;
    private ArrayList<String> currencies;
    /**
     * Treatments from the intent. In the Canada and United States branches the matched ones get
     * their name replaced by the full catalogue text, which the add dialog later uses to find the
     * chosen treatment again.
     */
    private ArrayList<Treatment> treatments;
    /**
     * Rows sent to the server as a JSON array by savePreventive; each entry must stay at the same
     * index as its display row in preventives.
     */
    private ArrayList<InvoiceRow> invoiceRows;
    /**
     * Only set in the non-North-American branch of onCreate, and read by the add dialog's default
     * branch at servicePosition.
     */
    private ArrayList<ServiceItem> serviceItems;

    /**
     * Widgets of the most recently opened add dialog; onServicePriceEvent also writes into them,
     * so they stay null until the dialog has been shown once.
     */
    private EditText dialogPrice;
    private Spinner dialogCurrency;
    /**
     * Shown while a save or a PDF build runs; dismissed by onServerEvent on a known reply and by
     * onPause.
     */
    private ProgressDialog progressDialog;

    private String patientID;
    private String patientName;
    private String invoiceId;
    private String clinicState;
    private String clinicId;
    /**
     * Treatment picked in the add dialog for Canada and United States clinics; its name and id go
     * into the new rows.
     */
    private Treatment selectedTreatment;
    private Button signature;
    /**
     * Null until SignatureActivity returns a drawing. handlePdfCreation refuses to build without
     * it, and it survives recreation as a PNG in app-private storage.
     */
    private Bitmap signatureImage;
    /**
     * Clinic id that switches the PDF to fixed header, label and footer texts in place of the
     * clinic's own data and English labels; compared with string equality in every header and
     * footer branch.
     */
    private final String TOTI_GURAKUQI_ID = "552";
    private Clinic clinic;

    /**
     * All three components are 255, so every cell given this colour gets white borders that do not
     * show on a white page; the layout tables rely on this to look borderless.
     */
    private int borderRed = 255;
    private int borderGreen = 255;
    private int borderBlue = 255;
    /**
     * Set by createContentTable to the number of item rows and read by createFooterTable to size
     * its padding, so the content table must be built first.
     */
    private int rowCount = 0;

    private String fileName = "preventive.pdf";
    /**
     * The same directory and file name that createnewPdF writes, so viewPdf opens the file that
     * was just produced.
     */
    private String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dentem/" + fileName;
    /**
     * Catalogue index of the picked suggestion, or -1 when none is picked. Any text change resets
     * it, so typing after a pick forces a new pick before a row can be added.
     */
    private int servicePosition = -1;

    /**
     * pageWidth is the table width as a percentage of the usable page width. The five weights
     * 1:10:3:3:3 sum to 20, so the service column gets half of the table. Header, content and
     * footer tables share them so their columns line up.
     */
    private int pageWidth = 90;
    private int noWidth = 1;
    private int serviceWidth = 10;
    private int quantityWidth = 3;
    private int priceWidth = 3;
    private int totalWidth = 3;
    /**
     * Sum of the whole-number row totals, recomputed on every initTable call and sent as the
     * invoice total.
     */
    private int total = 0;
    private PdfPTable table;
    /**
     * "0" means payment is not yet known, so saving asks the user first; any other value saves as
     * paid.
     */
    private String paid;
    /**
     * Tooth check box containers of the latest add dialog, read by getCheckBoxes when a row is
     * added.
     */
    LinearLayout lowerMatureTeeth, upperMatureTeeth;
    boolean newInvoice;
    /**
     * True for a pre-bill and false for an invoice. It picks the screen title, the header label,
     * the bill-number field and the flags sent when saving.
     */
    private boolean preventive = true;
    /**
     * Set as soon as a save is started, not when the server confirms it; decides whether leaving
     * returns RESULT_OK. Kept across recreation.
     */
    private boolean preventiveSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads clinic, patient and invoice data, builds the service catalogue lists, then either
        // restores rows from saved state or converts the intent's invoice rows, and finally draws
        // the table.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_preventive);

        clinicId = Helper.getInstance().getClinicId(this);
        clinic = Helper.getInstance().getClinic(this);
        // clinicState is dereferenced with equals and contains below, so the stored clinic must
        // carry a state.
        clinicState = Helper.getInstance().getClinic(this).getState();
        patientID = getIntent().getStringExtra("patientId");
        patientName = getIntent().getStringExtra("patientName");
        invoiceId = getIntent().getStringExtra("invoiceId");
        // Must be present for Canada and United States clinics, whose branches walk this list.
        treatments = (ArrayList<Treatment>) getIntent().getSerializableExtra("treatments");

        paid = getIntent().getStringExtra("paid");
        // A missing paid extra is treated as "not yet known", which makes saving ask the user.
        if (paid == null) paid = "0";

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The type extra checked below always overrides this value: type 1 means a pre-bill, and
        // any other value, including a missing one, means an invoice.
        preventive = getIntent().getBooleanExtra("preventive", true);
        newInvoice = getIntent().getBooleanExtra("newInvoice", false);

        if (getIntent().getIntExtra("type", 0) == 1) {
            preventive = true;
            getSupportActionBar().setTitle("Pre-bill");
        } else {
            preventive = false;
            getSupportActionBar().setTitle("Invoice");
        }

        // Created empty before a possible restore so that later code never sees null lists.
        preventives = new ArrayList<>();
        invoiceRows = new ArrayList<>();

        signature = findViewById(R.id.preventive_signature);
        Button open = findViewById(R.id.preventive_open);
        Button print = findViewById(R.id.preventive_print);
        Button save = findViewById(R.id.preventive_save);
        FloatingActionButton fab = findViewById(R.id.fab);

        // A red outline marks a missing signature; it turns green once a signature bitmap is
        // loaded.
        signature.setBackground(getResources().getDrawable(R.drawable.red_stroke_button_background));

        signature.setOnClickListener(this);
        open.setOnClickListener(this);
        print.setOnClickListener(this);
        // Saving is reached only through the options menu, so this button stays hidden.
        save.setVisibility(View.GONE);
        fab.setOnClickListener(this);

        serviceNames = new ArrayList<>();
        serviceIds = new ArrayList<>();
        servicePrices = new ArrayList<>();
        currencies = new ArrayList<>();
        // service codes: the part of each service item before the first space
        ArrayList<String> serviceCodes = new ArrayList<>();

        // Canada matches by exact state text; each catalogue line contributes the text before its
        // first space as a code, and a line with no space contributes none.
        if (clinicState.equals("Canada")) {
            ArrayList<String> canadaServicesItems = Helper.getInstance().getCanadaServicesItems(this);
            for (int i = 0; i < canadaServicesItems.size(); i++) {
                if (canadaServicesItems.get(i).contains(" ")) {
                    serviceCodes.add(canadaServicesItems.get(i).substring(0, canadaServicesItems.get(i).indexOf(" ")));
                }
            }
            // serviceIds gets every treatment id, but serviceNames gets only the matched ones. The
            // two keep the same indexes only when every code matches; the add dialog finds the
            // treatment by the name set here.
            for (int i = 0; i < treatments.size(); i++) {
                serviceIds.add(treatments.get(i).getTreatmentId());

                // A treatment whose code is not found gets no display name and is not offered in
                // the add dialog, though its id is still in serviceIds.
                int index = serviceCodes.indexOf(treatments.get(i).getServiceCode());
                if (index != -1) {
                    treatments.get(i).setTreatmentName(canadaServicesItems.get(index));
                    serviceNames.add(canadaServicesItems.get(index));
                }
            }
        } else if (clinicState.contains("United States")) {
            ArrayList<String> usaServicesItems = Helper.getInstance().getUsaServicesItems(this);
            for (int i = 0; i < usaServicesItems.size(); i++) {
                if (usaServicesItems.get(i).contains(" ")) {
                    serviceCodes.add(usaServicesItems.get(i).substring(0, usaServicesItems.get(i).indexOf(" ")));
                }
            }
            for (int i = 0; i < treatments.size(); i++) {
                serviceIds.add(treatments.get(i).getTreatmentId());

                int index = serviceCodes.indexOf(treatments.get(i).getServiceCode());
                if (index != -1) {
                    treatments.get(i).setTreatmentName(usaServicesItems.get(index));
                    serviceNames.add(usaServicesItems.get(index));
                }
            }
        } else {
            // Each service item adds one entry to every one of the four lists. Null fields become
            // " " for name and price and "USD" for currency, so the indexes stay aligned.
            serviceItems = Helper.getInstance().getServices(this);
            for (int i = 0; i < serviceItems.size(); i++) {
                serviceIds.add(serviceItems.get(i).getServiceId());
                if (serviceItems.get(i).getName() != null) {
                    serviceNames.add(serviceItems.get(i).getName());
                } else {
                    serviceNames.add(" ");
                }

                if (serviceItems.get(i).getPrice() != null) {
                    servicePrices.add(serviceItems.get(i).getPrice());
                } else {
                    servicePrices.add(" ");
                }

                if (serviceItems.get(i).getCurrency() != null) {
                    currencies.add(serviceItems.get(i).getCurrency());
                } else {
                    currencies.add("USD");
                }
            }
        }

        // Rows and the saved flag come from the bundle rather than the intent, so edits made
        // before recreation are kept.
        if (savedInstanceState != null) {
            preventives = (ArrayList<Preventive>) savedInstanceState.getSerializable("preventives");
            invoiceRows = (ArrayList<InvoiceRow>) savedInstanceState.getSerializable("invoiceRows");
            preventiveSaved = savedInstanceState.getBoolean("preventiveSaved", false);

            // The file name is the one onSaveInstanceState wrote. A file that fails to decode
            // leaves the signature null and the button red.
            String signatureFile = savedInstanceState.getString("signatureImage");
            if (signatureFile != null) {
                try {
                    FileInputStream fis = openFileInput(signatureFile);
                    signatureImage = BitmapFactory.decodeStream(fis);
                    if (signatureImage != null)
                        signature.setBackground(getResources().getDrawable(R.drawable.green_stroke_button_background));
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // On first start, each invoice row becomes a display row with the row's quantity.
            // Rows made from selected treatments carry the procedure code in the treatment slot.
            invoiceRows = (ArrayList<InvoiceRow>) getIntent().getSerializableExtra("invoiceRows");
            for (int i = 0; i < invoiceRows.size(); i++) {
                String service;
                if (clinicState.equals("Canada")) {
                    // Rows of North American clinics keep the procedure code in the treatment
                    // slot. A code found in serviceCodes shows the full catalogue line, and an
                    // unknown code shows the raw code.
                    int index = serviceCodes.indexOf(invoiceRows.get(i).getTreatmentId());
                    service = index != -1 ? Helper.getInstance().getCanadaServicesItems(this).get(index) : invoiceRows.get(i).getTreatmentId();
                } else if (clinicState.contains("United States")) {
                    int index = serviceCodes.indexOf(invoiceRows.get(i).getTreatmentId());
                    service = index != -1 ? Helper.getInstance().getUsaServicesItems(this).get(index) : invoiceRows.get(i).getTreatmentId();
                } else {
                    // Other clinics look up the service id. An id not in the catalogue shows the
                    // raw id as the service text.
                    int index = serviceIds.indexOf(invoiceRows.get(i).getServiceId());
                    service = index != -1 ? serviceNames.get(index) : invoiceRows.get(i).getServiceId();
                }

                String currency = invoiceRows.get(i).getCurrency();
                // A currency of "0" is replaced by the first entry of the currencies resource
                // array.
                if (currency.equals("0")) {
                    currency = getResources().getStringArray(R.array.currencies)[0];
                }

                // Price, quantity, currency and the tooth list are copied unchanged from the
                // invoice row into the display row.
                Preventive preventive = service != "-1" ? new Preventive(service, invoiceRows.get(i).getPrice(), invoiceRows.get(i).getQuantity(), currency, invoiceRows.get(i).getTooth()) : new Preventive("", invoiceRows.get(i).getPrice(), invoiceRows.get(i).getQuantity(), currency, invoiceRows.get(i).getTooth());
                preventives.add(preventive);
            }
        }

        initTable();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Both lists go into the bundle. The signature bitmap is written as a PNG to app-private
        // storage and only its file name is put in the bundle, for onCreate to read back.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("preventives", preventives);
        savedInstanceState.putSerializable("invoiceRows", invoiceRows);
        savedInstanceState.putBoolean("preventiveSaved", preventiveSaved);
        if (signatureImage != null) {
            try {
                // The signature button uses the same file name, so each write replaces the
                // previous PNG.
                FileOutputStream fos = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                signatureImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                savedInstanceState.putString("signatureImage", "bitmap.png");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error", " " + e.getMessage());
            }
        }
    }

    private void initTable() {
        // The whole table is rebuilt on each call (after creation, each add and each remove), so
        // row tags and positions always match the current list indexes.
        TableLayout tableLayout = findViewById(R.id.preventive_table);
        tableLayout.removeAllViews();
        tableLayout.setStretchAllColumns(true);
        tableLayout.bringToFront();

        TableRow tableRowHeader = new TableRow(this);
        TextView service = new TextView(this);
        // The first header column reads as treatment only for pre-bills of clinics whose state is
        // exactly Canada or United States; invoices always use the invoice label.
        if (preventive) {
            if (clinicState.equals("Canada") || clinicState.equals("United States")) {
                service.setText(getResources().getString(R.string.treatment));
            } else service.setText(getResources().getString(R.string.service));
        } else service.setText(getResources().getString(R.string.invoice));
        service.setTextColor(getResources().getColor(R.color.blue));

        TextView price = new TextView(this);
        price.setText(getResources().getString(R.string.price));
        price.setTextColor(getResources().getColor(R.color.blue));

        TextView quantity = new TextView(this);
        quantity.setText(getResources().getString(R.string.quantity));
        quantity.setTextColor(getResources().getColor(R.color.blue));

        TextView total = new TextView(this);
        total.setTextColor(getResources().getColor(R.color.blue));
        total.setText(getResources().getString(R.string.total));
        total.setTextSize(18f);

        tableRowHeader.addView(service);
        tableRowHeader.addView(price);
        tableRowHeader.addView(quantity);

        tableLayout.addView(tableRowHeader);

        // The running total starts from zero here, so it always reflects the rows currently in the
        // list.
        this.total = 0;
        for (int j = 0; j < preventives.size(); j++) {
            TableRow tableRow = new TableRow(this);
            TextView t1 = new TextView(this);
            // Canada and United States rows show the stored service text, cut to 22 characters
            // plus "...": a 30-character name shows its first 22 characters followed by the dots.
            if (clinicState.equals("Canada")) {
                String name = preventives.get(j).getService();
                if (name.length() > 22) t1.setText(name.substring(0, 22) + "...");
                else t1.setText(name);
            } else if (clinicState.contains("United States")) {
                String name = preventives.get(j).getService();
                if (name.length() > 22) t1.setText(name.substring(0, 22) + "...");
                else t1.setText(name);
            } else {
                // Other clinics look the name up through the invoice row at the same index, which
                // relies on the two lists being aligned. An id not in the catalogue leaves the
                // name cell empty.
                int index = serviceIds.indexOf(invoiceRows.get(j).getServiceId());
                if (index != -1) {
                    String name = serviceNames.get(index);
                    if (name.length() > 22) t1.setText(name.substring(0, 22) + "...");
                    else t1.setText(name);
                }
            }
            TextView t2 = new TextView(this);
            t2.setText(String.valueOf(preventives.get(j).getPrice()));

            TextView t3 = new TextView(this);
            t3.setText(String.valueOf(preventives.get(j).getQuantity()));

            tableRow.setGravity(Gravity.CENTER);
            TextView t4 = new TextView(this);
            t4.setText(String.valueOf(preventives.get(j).getTotal()));

            ImageView remove = new ImageView(this);
            remove.setPadding((int) Utils.pxFromDp(this, 5), (int) Utils.pxFromDp(this, 5), (int) Utils.pxFromDp(this, 5), (int) Utils.pxFromDp(this, 5));
            remove.setImageResource(R.drawable.vector_minus_circle);
            remove.setColorFilter(ContextCompat.getColor(this, R.color.red), android.graphics.PorterDuff.Mode.MULTIPLY);
            // The tag stores the row index at build time; the lambda reads it back to know which
            // entry to drop.
            remove.setTag("" + j);
            remove.setOnClickListener(v -> {
                // Both lists lose the entry at the same index so that they stay aligned, then the
                // table is redrawn.
                preventives.remove(Integer.parseInt(remove.getTag().toString()));
                invoiceRows.remove(Integer.parseInt(remove.getTag().toString()));

                initTable();
            });

            tableRow.addView(t1);
            tableRow.addView(t2);
            tableRow.addView(t3);
            tableRow.addView(remove);

            // A total that is not a whole number, such as "12.5" or an empty string, adds nothing
            // to the sum.
            try {
                this.total += Integer.parseInt(preventives.get(j).getTotal());
            } catch (Exception ignore) {
            }

            tableLayout.addView(tableRow);
        }

        // The summary row is drawn only when there is at least one item row.
        if (preventives.size() > 0) {
            TableRow tableRow = new TableRow(this);
            TextView t1 = new TextView(this);
            t1.setTextColor(getResources().getColor(R.color.blue));
            t1.setText("TOTAL");

            TextView t2 = new TextView(this);
            t2.setText("");

            TextView t3 = new TextView(this);
            t3.setText("");

            TextView t4 = new TextView(this);
            t4.setText(this.total + "");
            t4.setTextColor(Color.BLUE);

            tableRow.addView(t1);
            tableRow.addView(t2);
            tableRow.addView(t3);
            tableRow.addView(t4);

            tableLayout.addView(tableRow);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow, whose android.R.id.home clicks are handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Leaving reports RESULT_OK with the pre-bill flag only if a save was started on this
            // screen; otherwise the caller sees RESULT_CANCELED.
            case android.R.id.home:
                if (preventiveSaved) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("preventive", preventive);
                    setResult(Activity.RESULT_OK, returnIntent);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
                break;
            case R.id.save:
                // Saving needs at least one row. With an unknown paid state the user is asked
                // first; otherwise the rows are saved as paid.
                if (invoiceRows.size() > 0) {
                    if (paid.equals("0")) {
                        paidDialog();
                    } else {
                        savePreventive("1");
                    }
                    // Set right after the save request or dialog, before any server reply.
                    preventiveSaved = true;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_preventives), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void paidDialog() {
        // The dialog cannot be dismissed without an answer: yes saves with paid "1", no saves with
        // paid "0".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preventive_paid)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, id) -> savePreventive("1"))
                .setNegativeButton(R.string.no, (dialog, i) -> savePreventive("0"));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void savePreventive(String paid) {
        // With a known invoiceId the invoice is edited, otherwise a new one is added for the
        // patient. The "1"/"0" flags swap between pre-bill and invoice, and paid sits in a
        // different argument slot for edit and for add.
        String invoiceRow = new Gson().toJson(invoiceRows);
        if (invoiceId != null && invoiceId.length() > 0) {
            if (preventive) {
                new Communicator().editInvoice(this, invoiceId, total + "", "1", paid, "0", invoiceRow);
            } else new Communicator().editInvoice(this, invoiceId, total + "", "0", paid, "1", invoiceRow);
        } else {
            if (preventive) {
                new Communicator().addInvoice(this, patientID, total + "", "1", "0", paid, invoiceRow);
            } else new Communicator().addInvoice(this, patientID, total + "", "0", "1", paid, invoiceRow);
        }
        // The spinner stays up until onServerEvent sees a known reply or onPause dismisses it; it
        // can also be cancelled by the user.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
    }

    @Override
    public void onClick(View v) {
        // The fab opens the add dialog. The signature button opens SignatureActivity. Open and
        // print both lead to the same details dialog and PDF build.
        switch (v.getId()) {
            case R.id.fab:
                showAddDialog();
                break;
            case R.id.preventive_signature:
                Intent signatureIntent = new Intent(this, SignatureActivity.class);
                // An existing signature is written to the private PNG file and its name passed as
                // the "image" extra. Request code 18 is the one onActivityResult checks.
                if (signatureImage != null) {
                    try {
                        FileOutputStream fos = openFileOutput("bitmap.png", Context.MODE_PRIVATE);
                        signatureImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        signatureIntent.putExtra("image", "bitmap.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Error", " " + e.getMessage());
                    }

                }
                startActivityForResult(signatureIntent, 18);
                break;
            case R.id.preventive_print:
            case R.id.preventive_open:
                // On Android M and later, missing storage permissions are requested with code 3215
                // and the click ends there. onRequestPermissionsResult starts nothing, so the user
                // presses the button again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3215);
                        return;
                    }
                }

                final Dialog d = new Dialog(this, R.style.MaterialDialog);
                d.setContentView(R.layout.preventive_details);
                d.setCanceledOnTouchOutside(true);

                TextView okay = d.findViewById(R.id.ok_button);
                TextView cancel = d.findViewById(R.id.cancel_button);

                // Invoices hide the bill-number field; their number comes from Helper instead of
                // user input.
                if (!preventive) {
                    d.findViewById(R.id.bill_no_container).setVisibility(View.GONE);
                }

                cancel.setOnClickListener(view -> {
                    d.hide();
                    d.dismiss();
                });

                okay.setOnClickListener(view -> {
                    EditText bill_no = d.findViewById(R.id.nr_fatures);
                    CheckBox preventivCheckBox = d.findViewById(R.id.preventiv_paraprak);
                    CheckBox punimTeKryeraCheckBox = d.findViewById(R.id.punime_te_kryeara);
                    String invoiceNumber;
                    if (preventive) {
                        invoiceNumber = bill_no.getText().toString();
                    } else {
                        // An empty number is replaced by three spaces below, which
                        // createHeaderTable detects as blank and pads.
                        invoiceNumber = Helper.getInstance().getBillNo(this) + "";
                    }
                    boolean preventivChecked = preventivCheckBox.isChecked();
                    boolean punimiTeKryera = punimTeKryeraCheckBox.isChecked();

                    // Both check box states go into the header as ticked or empty boxes.
                    handlePdfCreation(invoiceNumber.length() == 0 ? "   " : invoiceNumber, preventivChecked, punimiTeKryera);

                    d.hide();
                    d.dismiss();
                });

                d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                d.show();

                break;
        }
    }

    private void handlePdfCreation(final String nrFatures, final boolean preventivParaprak, final boolean punimeTeKryera) {
        // Needs KitKat or later, a signature and at least one row; each missing condition gets its
        // own toast, with the signature checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (signatureImage != null && preventives.size() > 0) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
                // The build is posted to the main thread's queue, so it runs after this click
                // handling returns; the PDF work itself still runs on the main thread.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        createnewPdF(nrFatures, preventivParaprak, punimeTeKryera);
                    }
                });
            } else {
                if (signatureImage == null) {
                    Toast.makeText(this, getResources().getString(R.string.missing_signature), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_preventives), Toast.LENGTH_SHORT).show();
                }
            }
        } else Toast.makeText(this, getResources().getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
    }

    private void createnewPdF(final String nrFatures, boolean preventivParaprak, boolean punimeTeKryera) {

        // A4 page with margins of 5 (left), 5 (right), 20 (top) and 15 (bottom) points; the fixed
        // placements below are measured from these margins.
        Document doc = new Document(PageSize.A4, 5, 5, 20, 15);
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dentem/";
        File dest = new File(filepath);
        // The output folder on external storage is created on first use.
        if (!dest.exists()) {
            dest.mkdirs();
        }

        File f = new File(dest, fileName);
        try {
            PdfWriter pdfWriter = PdfWriter.getInstance(doc, new FileOutputStream(f));

            doc.open();
            doc.addCreationDate();
            doc.addAuthor("Dentem");
            doc.addCreator("Dentem");

            LineSeparator line = new LineSeparator();
            BaseColor color = new BaseColor(0, 0, 0, 0);
            line.setLineColor(color);

            doc.add(Chunk.NEWLINE);
            doc.add(Chunk.NEWLINE);

            // The flow tables must be added in this order, because createContentTable sets
            // rowCount, which createFooterTable uses to pad the page.
            doc.add(createHeaderTable(nrFatures, preventivParaprak, punimeTeKryera));
            doc.add(createContentTable());
            doc.add(Chunk.NEWLINE);
            doc.add(createFooterTable());
            // The tooth chart and signature are drawn at absolute positions on the current page
            // rather than in the flow, so their place does not depend on how many rows were
            // printed.
            writeFooterTable(pdfWriter, doc, toothTable());
            writeSignatureTable(pdfWriter, doc, signatureTable());
            doc.close();
            // Opened only after close has flushed the file. On a DocumentException or a missing
            // file the error is logged and no viewer starts.
            viewPdf(filePath);
        } catch (DocumentException e) {
            Log.e("Error", " " + e.getMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("Error", " " + e.getMessage());

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        switch (requestCode) {
            case 3215:
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
        }
    }

    public PdfPTable createHeaderTable(String numriFatures, boolean preventivParaprak, boolean punimeTeKryera) {
        // Five columns with the content table's weights. Each row fills exactly five slots, using
        // a two-column cell plus single cells: clinic name, number, spacer, two check box rows,
        // spacer, patient name and three spacers.
        PdfPTable table = new PdfPTable(5);
        try {
            table.setWidths(new int[]{noWidth, serviceWidth, quantityWidth, priceWidth, totalWidth});
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        table.setWidthPercentage(pageWidth);

        createHeaderCell("");

        BaseFont fontLight = null;
        BaseFont fontBold = null;
        try {

            // Barlow fonts are loaded from the app's assets with embedding on; a failure only
            // prints a stack trace, and the fonts stay null.
            fontLight = BaseFont.createFont("assets/fonts/Barlow-Light.otf", "UTF-8", true);
            fontBold = BaseFont.createFont("assets/fonts/Barlow-Bold.otf", "UTF-8", true);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Font font = new Font(fontBold, 14, Font.NORMAL, new BaseColor(0, 92, 230));

        Chunk first;
        // The fixed clinic id prints a fixed clinic title; any other clinic prints its own name.
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            first = new Chunk("SAMPLE DENTAL CLINIC", font);
        } else {
            first = new Chunk(clinic.getClinicName(), font);
        }
        Paragraph clinicName = new Paragraph(first);
        clinicName.setAlignment(Element.ALIGN_CENTER);
        PdfPCell clinicNameCell = new PdfPCell(clinicName);
        clinicNameCell.setColspan(2);
        clinicNameCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(clinicNameCell);
        PdfPCell emptyCell = new PdfPCell(new Phrase(""));
        emptyCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(emptyCell);
        emptyCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        emptyCell = new PdfPCell(new Phrase(""));
        emptyCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(emptyCell);


        Font font2 = new Font(fontLight, 8, Font.UNDERLINE, BaseColor.BLUE);
        Chunk second;
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            second = new Chunk("www.clinic.example", font2);
        } else second = new Chunk(" ", font2);
        Paragraph clinicUrl = new Paragraph(second);
        PdfPCell clinicUrlCell = new PdfPCell(clinicUrl);
        clinicUrlCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(clinicUrlCell);
        table.completeRow();

        PdfPCell nipt;
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            nipt = new PdfPCell(addTitle("NIPT1A00000000A", false));
        } else nipt = new PdfPCell(addTitle(" ", false));
        nipt.setVerticalAlignment(Element.ALIGN_CENTER);
        nipt.setColspan(2);
        nipt.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(nipt);
        emptyCell = new PdfPCell(new Phrase(""));
        emptyCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(emptyCell);
        emptyCell = new PdfPCell(new Phrase(""));
        emptyCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(emptyCell);

        Font font5bl = new Font(fontLight, 8, Font.NORMAL, new BaseColor(0, 0, 0));
        Chunk cs2;
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            cs2 = new Chunk("FATURA NR: " + numriFatures + "  ", font5bl);
        } else cs2 = new Chunk("No.: " + numriFatures + "  ", font5bl);
        Paragraph faturaNr = new Paragraph(cs2);
        PdfPCell faturaCell = new PdfPCell(faturaNr);
        // A number made only of spaces, such as the three-space value set when no number was
        // typed, gets 20 points of right padding.
        if (numriFatures.replaceAll(" ", "").length() == 0) {
            faturaCell.setPaddingRight(20f);
        }
        faturaCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        faturaCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(faturaCell);
        table.completeRow();

        PdfPCell pCell = new PdfPCell(new Phrase(" "));
        pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.completeRow();
        PdfPTable preventivHeader = new PdfPTable(2);

        try {
            preventivHeader.setWidths(new int[]{1, 8});
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        // A two-column inner table (weights 1:8) puts the check box beside its label; it spans the
        // first two outer columns.
        preventivHeader.addCell(emptyBoxCell(preventivParaprak));
        PdfPCell preventivCell;
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            preventivCell = new PdfPCell(new Phrase(addTitle("Preventiv Paraprak", false)));
        } else preventivCell = new PdfPCell(new Phrase(addTitle("Prior Preventive", false)));
        preventivCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        preventivHeader.addCell(preventivCell);
        PdfPCell preventiv = new PdfPCell(preventivHeader);
        preventiv.setColspan(2);
        preventiv.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(preventiv);
        PdfPCell emptyPreventivCell = new PdfPCell(new Phrase(""));
        emptyPreventivCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(emptyPreventivCell);
        table.addCell(emptyPreventivCell);
        table.addCell(emptyPreventivCell);

        table.completeRow();
        PdfPTable punimetKryeraHeader = new PdfPTable(2);

        try {
            punimetKryeraHeader.setWidths(new int[]{1, 8});
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        punimetKryeraHeader.addCell(emptyBoxCell(punimeTeKryera));

        PdfPCell punimeTeKryeraCell;
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            punimeTeKryeraCell = new PdfPCell(addTitle("Punime te kryera", false));
        } else punimeTeKryeraCell = new PdfPCell(addTitle("Finished work", false));
        punimeTeKryeraCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        punimetKryeraHeader.addCell(punimeTeKryeraCell);
        PdfPCell punimeTeKryeraRow = new PdfPCell(punimetKryeraHeader);
        punimeTeKryeraRow.setColspan(2);
        punimeTeKryeraRow.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(punimeTeKryeraRow);

        PdfPCell empPunimeTeKryeraCell = new PdfPCell(new Phrase(""));
        empPunimeTeKryeraCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(empPunimeTeKryeraCell);
        table.addCell(empPunimeTeKryeraCell);
        table.addCell(empPunimeTeKryeraCell);

        table.completeRow();
        pCell = new PdfPCell(new Phrase(" "));
        pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.completeRow();
        PdfPCell emri;

        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            emri = new PdfPCell(addTitle("EMER MBIEMER: " + patientName, false));
        } else emri = new PdfPCell(addTitle("Name Surname: " + patientName, false));
        emri.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        emri.setColspan(2);
        table.addCell(emri);
        PdfPCell empEmriCell = new PdfPCell(new Phrase(""));
        empEmriCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(empEmriCell);
        table.addCell(empEmriCell);
        table.addCell(empEmriCell);
        table.completeRow();
        pCell = new PdfPCell(new Phrase(" "));
        pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.completeRow();
        pCell = new PdfPCell(new Phrase(" "));
        pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.completeRow();
        pCell = new PdfPCell(new Phrase(" "));
        pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.addCell(pCell);
        table.completeRow();
        return table;
    }

    private PdfPCell emptyBoxCell(boolean check) {
        // Builds a square box with a 1.3-point black border. When check is true the box holds the
        // tick drawable, scaled to 10 by 10 points; otherwise it is empty. The box is wrapped in a
        // padded cell with white borders so that only the box itself shows.
        PdfPTable emptyBoxTable = new PdfPTable(1);
        PdfPCell emptyBox;
        if (check) {
            PdfPTable tickTable = new PdfPTable(1);
            tickTable.setWidthPercentage(20);
            // The tick drawable is looked up by name, and its bitmap is turned into PNG bytes that
            // iText can load as an image.
            int tick_id = getResources().getIdentifier("alb.ionian.dentem:drawable/tick", null, null);
            Bitmap tick = ((BitmapDrawable) getResources().getDrawable(tick_id)).getBitmap();
            ByteArrayOutputStream tick_ = new ByteArrayOutputStream();
            tick.compress(Bitmap.CompressFormat.PNG, 100, tick_);
            Image image_tick = null;
            try {
                image_tick = Image.getInstance(tick_.toByteArray());
                image_tick.scaleAbsoluteWidth(10);
                image_tick.scaleAbsoluteHeight(10);
            } catch (BadElementException e) {

            } catch (IOException e) {
                e.printStackTrace();
            }
            PdfPCell cellTick = new PdfPCell(image_tick);
            cellTick.setBorder(0);
            cellTick.setHorizontalAlignment(Element.ALIGN_CENTER);
            tickTable.addCell(cellTick);
            emptyBox = new PdfPCell(tickTable);
        } else {
            emptyBox = new PdfPCell(new Phrase(""));
        }
        emptyBox.setBorderColor(BaseColor.BLACK);
        emptyBox.setBorderWidth(1.3f);
        emptyBoxTable.addCell(emptyBox);
        PdfPCell cell = new PdfPCell(emptyBoxTable);
        cell.setPaddingLeft(5f);
        cell.setPaddingRight(5f);
        cell.setPaddingTop(2f);
        cell.setPaddingBottom(2f);
        cell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        return cell;
    }

    public PdfPTable createContentTable() {
        // Prints a header row with labels chosen by clinic id, one numbered row per display row,
        // and a total row. It resets and counts rowCount, which createFooterTable reads next.
        PdfPTable table = new PdfPTable(5);
        try {
            table.setWidths(new int[]{noWidth, serviceWidth, quantityWidth, priceWidth, totalWidth});
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        table.setWidthPercentage(pageWidth);
        createHeaderCell("");

        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            Paragraph number = addHeaderTitle("No.", true);
            PdfPCell no = new PdfPCell(number);
            no.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(no);
            table.addCell(new PdfPCell(addHeaderTitle("SHERBIMI", false)));

            Paragraph sasiNo = addHeaderTitle("SASIA", true);
            PdfPCell sasi = new PdfPCell(sasiNo);
            sasi.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(sasi);

            Paragraph cmimnr = addHeaderTitle("CMIMI", true);
            PdfPCell cmi = new PdfPCell(cmimnr);
            cmi.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cmi);

            Paragraph pagesaNo = addHeaderTitle("PAGESA", true);
            PdfPCell pagesa = new PdfPCell(pagesaNo);
            pagesa.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(pagesa);
        } else {
            Paragraph number = addHeaderTitle("No.", true);
            PdfPCell no = new PdfPCell(number);
            no.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(no);
            table.addCell(new PdfPCell(addHeaderTitle("SERVICE", false)));

            Paragraph sasiNo = addHeaderTitle("QUANTITY", true);
            PdfPCell sasi = new PdfPCell(sasiNo);
            sasi.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(sasi);

            Paragraph cmimnr = addHeaderTitle("PRICE", true);
            PdfPCell cmi = new PdfPCell(cmimnr);
            cmi.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(cmi);

            Paragraph pagesaNo = addHeaderTitle("PAYMENT", true);
            PdfPCell pagesa = new PdfPCell(pagesaNo);
            pagesa.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(pagesa);
        }

        table.completeRow();
        rowCount = 0;

        // This local sum is separate from the field total; it follows the same rule, so totals
        // that are not whole numbers add nothing.
        int total = 0;
        for (int i = 0; i < preventives.size(); i++) {
            // Row numbers start at 1: the third row prints "3".
            PdfPCell nr = new PdfPCell(addContent(i + 1 + "", true));
            nr.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(nr);

            // service cell
            PdfPCell emri;
            if (clinicState.equals("Canada")) {
                emri = new PdfPCell(addContent(preventives.get(i).getService() + "", false));
            } else if (clinicState.contains("United States")) {
                emri = new PdfPCell(addContent(preventives.get(i).getService() + "", false));
            } else
                emri = new PdfPCell(addContent(preventives.get(i).getService() + "", false));

            emri.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(emri);

            // Quantity cell
            PdfPCell quantity = new PdfPCell(addContent(preventives.get(i).getQuantity() + "", true));
            quantity.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(quantity);

            // Price cell
            PdfPCell price = new PdfPCell(addContent(preventives.get(i).getPrice() + "", true));
            price.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(price);

            // Total Cell
            PdfPCell total_ = new PdfPCell(addContent(preventives.get(i).getTotal() + "", true));
            total_.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(total_);
            table.completeRow();
            try {
                total += Integer.parseInt(preventives.get(i).getTotal());
            } catch (Exception ignore) {

            }
            rowCount++;
        }

        BaseFont fontLight = null;
        try {
            fontLight = BaseFont.createFont("assets/fonts/Barlow-Light.otf", "UTF-8", true);

        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The empty first cell sits under the number column, to the left of the TOTAL label.
        table.addCell(new Phrase(""));

        Font font = new Font(fontLight, 8, Font.BOLD, new BaseColor(0, 0, 0));
        Chunk chunk = new Chunk("TOTAL", font);
        Paragraph content = new Paragraph(chunk);
        PdfPCell totalLabelCell = new PdfPCell(content);
        totalLabelCell.setColspan(3);
        totalLabelCell.setBorderColorRight(BaseColor.BLACK);
        totalLabelCell.setBorderColorLeft(BaseColor.BLACK);
        totalLabelCell.setBorderColorTop(BaseColor.BLACK);
        totalLabelCell.setBorderColorBottom(BaseColor.BLACK);
        table.addCell(totalLabelCell);

        Font font6 = new Font(fontLight, 8, Font.BOLD, new BaseColor(0, 0, 0));
        Chunk cs6 = new Chunk(total + "", font6);

        Paragraph totali = new Paragraph(cs6);
        PdfPCell cls3 = new PdfPCell(totali);
        cls3.setColspan(3);
        cls3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cls3.setBorderColorRight(BaseColor.BLACK);
        cls3.setBorderColorLeft(BaseColor.BLACK);
        cls3.setBorderColorTop(BaseColor.BLACK);
        cls3.setBorderColorBottom(BaseColor.BLACK);
        table.addCell(cls3);
        table.completeRow();

        // A borderless cell spanning all five columns adds space below the total.
        PdfPCell pCell = new PdfPCell(new Phrase(" "));
        pCell.setBorder(0);
        pCell.setColspan(5);
        table.addCell(pCell);
        return table;
    }

    /**
     * Header labels use the light font at 12 points. Like addTitle and addContent, it reloads the
     * font from assets on each call.
     */
    private Paragraph addHeaderTitle(String text, boolean alignCenter) {
        BaseFont fontLigh = null;
        try {
            fontLigh = BaseFont.createFont("assets/fonts/Barlow-Light.otf", "UTF-8", true);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Font font = new Font(fontLigh, 12, Font.NORMAL, new BaseColor(0, 0, 0));
        Chunk chunk = new Chunk(text, font);

        Paragraph clinicName = new Paragraph(chunk);
        if (alignCenter) {
            clinicName.setAlignment(Element.ALIGN_CENTER);
        } else clinicName.setAlignment(Element.ALIGN_LEFT);
        return clinicName;
    }

    /**
     * Title text uses the light font at 8 points, left-aligned unless alignCenter is set.
     */
    private Paragraph addTitle(String text, boolean alignCenter) {
        BaseFont fontLight = null;
        try {
            fontLight = BaseFont.createFont("assets/fonts/Barlow-Light.otf", "UTF-8", true);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Font font = new Font(fontLight, 8, Font.NORMAL, new BaseColor(0, 0, 0));
        Chunk chunk = new Chunk(text, font);

        Paragraph clinicName = new Paragraph(chunk);
        if (alignCenter) {
            clinicName.setAlignment(Element.ALIGN_CENTER);
        } else clinicName.setAlignment(Element.ALIGN_LEFT);
        return clinicName;
    }

    /**
     * Table cell text uses the same 8-point light font as addTitle.
     */
    private Paragraph addContent(String text, boolean alignCenter) {
        BaseFont fontLight = null;
        try {
            fontLight = BaseFont.createFont("assets/fonts/Barlow-Light.otf", "UTF-8", true);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Font font = new Font(fontLight, 8, Font.NORMAL, new BaseColor(0, 0, 0));
        Chunk chunk = new Chunk(text, font);

        Paragraph clinicName = new Paragraph(chunk);
        if (alignCenter) {
            clinicName.setAlignment(Element.ALIGN_CENTER);
        } else clinicName.setAlignment(Element.ALIGN_LEFT);
        return clinicName;
    }


    public PdfPTable createFooterTable() {
        // Also stored in the table field. Its padding rows push the date, user name and address
        // rows down the page.
        table = new PdfPTable(5);
        try {
            table.setWidths(new int[]{noWidth, serviceWidth, quantityWidth, priceWidth, totalWidth});
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        table.setWidthPercentage(pageWidth);
        // pad with empty rows so the signature label ends up near the bottom of the page
        for (int i = 0; i < 36 - rowCount; i++) {
            PdfPCell pCell = new PdfPCell(new Phrase(" "));
            PdfPCell pCell2 = firstFooterTableRow(i == 0, pCell);
            table.addCell(pCell2);
            table.addCell(pCell2);
            // On the label pass the row holds two blank cells, the label across two columns, and
            // one more blank cell.
            if (i == 32 - rowCount) {
                PdfPCell pCell3;
                if (clinicId.equals(TOTI_GURAKUQI_ID)) {
                    pCell3 = firstFooterTableRow(i == 0, new PdfPCell(addTitle("Firma e pacientit:", false)));
                } else pCell3 = firstFooterTableRow(i == 0, new PdfPCell(addTitle("Patient Signature:", false)));
                pCell3.setHorizontalAlignment(Element.ALIGN_CENTER);
                pCell3.setColspan(2);
                table.addCell(pCell3);
                pCell2 = firstFooterTableRow(i == 0, new PdfPCell(new Phrase(" ")));
                table.addCell(pCell2);
            } else {
                table.addCell(pCell2);
                table.addCell(pCell2);
                table.addCell(pCell2);
            }

            table.completeRow();
        }

        PdfPCell dataCell;
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            // The date comes from Utils.getEUdate for the current time; the fixed clinic id adds a
            // place prefix.
            dataCell = new PdfPCell(addTitle("Tirane: " + Utils.getEUdate(Calendar.getInstance()), false));
        } else dataCell = new PdfPCell(addTitle("" + Utils.getEUdate(Calendar.getInstance()), false));
        dataCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        dataCell.setColspan(2);
        table.addCell(dataCell);
        PdfPCell pCell = new PdfPCell(new Phrase(""));
        pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(pCell);

        // A missing or empty name or surname becomes an empty string, so a user with neither
        // prints a single space.
        User user = Helper.getInstance().getUser(this);
        String emri, mbiemri = "";
        if (user.getName() != null && user.getName().length() > 0) {
            emri = user.getName();
        } else emri = "";

        if (user.getSurname() != null && user.getSurname().length() > 0) {
            mbiemri = user.getSurname();
        } else mbiemri = "";
        PdfPCell nameSurname = new PdfPCell(addTitle(emri + " " + mbiemri, true));
        nameSurname.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        nameSurname.setHorizontalAlignment(Element.ALIGN_CENTER);
        nameSurname.setColspan(2);
        table.addCell(nameSurname);
        table.completeRow();
        BaseFont fontLight = null;
        try {
            fontLight = BaseFont.createFont("assets/fonts/Barlow-Light.otf", "UTF-8", true);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Font font = new Font(fontLight, 6, Font.NORMAL, BaseColor.BLACK);
        Chunk c;
        // The fixed clinic id prints a fixed address line. Otherwise both address and phone are
        // printed when both exist, only the address when the phone is null, and a phone-only line
        // in every other case.
        if (clinicId.equals(TOTI_GURAKUQI_ID)) {
            c = new Chunk("Rr. \"Sample\" Nr.1 1000 Tirane-Albania Tel: +355 0 0000 000/0 0000 000 Cel: +355 000000000", font);
        } else if (clinic.getAddress() != null && clinic.getCel() != null) {
            c = new Chunk(clinic.getAddress() + " Phone: " + clinic.getCel(), font);
        } else if (clinic.getAddress() != null) {
            c = new Chunk(clinic.getAddress());
        } else c = new Chunk("Phone: " + clinic.getCel(), font);
        Paragraph addressTelephone = new Paragraph(c);

        PdfPCell adressTel = new PdfPCell(addressTelephone);
        adressTel.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        adressTel.setColspan(2);
        table.addCell(adressTel);
        PdfPCell pCell3 = new PdfPCell(new Phrase(""));
        pCell3.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        table.addCell(pCell3);
        table.addCell(pCell3);
        table.addCell(pCell3);

        table.completeRow();
        return table;
    }

    private PdfPCell firstFooterTableRow(boolean firstRow, PdfPCell pCell) {
        // Both branches set the same white border colour, so first and later rows look alike; the
        // cell passed in is returned.
        if (firstRow) {
            pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        } else pCell.setBorderColor(new BaseColor(borderRed, borderGreen, borderBlue));
        return pCell;
    }

    private PdfPTable signatureTable() {
        // A one-column table at 20% width. The signature is scaled to 200 by 200 points, then
        // fitted into a 68-point fixed-height cell with 3 points of padding and no border.
        // signatureImage must not be null; handlePdfCreation checks this before building.
        PdfPTable nestedTable = new PdfPTable(1);
        nestedTable.setWidthPercentage(20);
        nestedTable.getDefaultCell().setBorder(0);

        ByteArrayOutputStream streame = new ByteArrayOutputStream();
        signatureImage.compress(Bitmap.CompressFormat.PNG, 100, streame);
        Image image = null;
        try {
            image = Image.getInstance(streame.toByteArray());
            image.scaleAbsoluteWidth(200);
            image.scaleAbsoluteHeight(200);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PdfPCell pNestedCell1 = new PdfPCell(image, true);
        pNestedCell1.setPadding(3f);
        pNestedCell1.setBorder(0);
        pNestedCell1.setFixedHeight(68);
        nestedTable.addCell(pNestedCell1);

        return nestedTable;
    }

    private void writeFooterTable(PdfWriter writer, Document doc, PdfPTable footerTable) {
        // Absolute placement needs a total width. Example: A4 is 595 points wide and the margins
        // are 5 each, so the content width is 585, and at 37% the tooth table gets about 216
        // points.
        if (footerTable.getTotalWidth() == 0) {
            footerTable.setTotalWidth((doc.right() - doc.left()) * footerTable.getWidthPercentage() / 100);
        }

        // The y value is the top of the table, so adding its height puts its bottom edge 62 points
        // above the bottom margin, that is at 77 points from the page edge, and 40 points in from
        // the left margin.
        footerTable.writeSelectedRows(
                0, -1,
                doc.left() + 40,
                doc.bottom() + footerTable.getTotalHeight() + 62,
                writer.getDirectContent());
    }

    /**
     * Same placement scheme as writeFooterTable, with a 30-point left inset and the table's bottom
     * 73 points above the bottom margin.
     */
    private void writeTeethTable(PdfWriter writer, Document doc, PdfPTable teethTable) {
        if (teethTable.getTotalWidth() == 0) {
            teethTable.setTotalWidth((doc.right() - doc.left()) * teethTable.getWidthPercentage() / 100);
        }

        teethTable.writeSelectedRows(
                0, -1,
                doc.left() + 30,
                doc.bottom() + teethTable.getTotalHeight() + 73,
                writer.getDirectContent());
    }

    private void writeSignatureTable(PdfWriter writer, Document doc, PdfPTable signatureTable) {
        if (signatureTable.getTotalWidth() == 0) {
            signatureTable.setTotalWidth((doc.right() - doc.left()) * signatureTable.getWidthPercentage() / 100);
        }

        // With the right margin at 590, the table starts at x 460, and at 20% of 585 (117 points)
        // it ends at 577. Its bottom edge sits 65 points above the bottom margin.
        signatureTable.writeSelectedRows(
                0, -1,
                doc.right() - 130,
                doc.bottom() + signatureTable.getTotalHeight() + 65,
                writer.getDirectContent());
    }

    @Subscribe
    public void onServerEvent(ResponseEvent event) {
        // Matched by exact message text. Any other reply leaves the spinner up until onPause.
        // Events only arrive between onResume and onPause, while the bus registration is active.
        if (event.getServerResponse().getMessage().equals("Invoice Inserted")) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (preventive)
                Toast.makeText(this, "Preventive successfully added!", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Invoice successfully added!", Toast.LENGTH_SHORT).show();

        } else if (event.getServerResponse().getMessage().equals("Invoice Updated")) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (preventive)
                Toast.makeText(this, "Preventive successfully updated!", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Invoice successfully updated!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns a centred 12-point paragraph in the medium font, or null if the font cannot be
     * loaded.
     */
    private Paragraph createHeaderCell(String plain_text) {
        BaseFont fontbold = null;

        try {

            fontbold = BaseFont.createFont("assets/fonts/Barlow-Medium.otf", "UTF-8", true);
            Font font2 = new Font(fontbold, 12, Font.NORMAL, BaseColor.BLACK);

            Chunk cno = new Chunk(plain_text, font2);
            Paragraph paragraph = new Paragraph(cno);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            return paragraph;
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * From N on, a file URI cannot be handed to another app, so a FileProvider content URI with
     * read permission is used. Its authority must match the provider declared for this app. Older
     * versions pass a file URI of the path with the PDF MIME type through a chooser. Any failure is logged and
     * shown as a toast.
     */
    private void viewPdf(String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri URI = FileProvider.getUriForFile(this, "alb.ionian.dentem.my.package.name.provider", new File(path));
                Intent intentUrl = new Intent(Intent.ACTION_VIEW);
                intentUrl.setData(URI);
                intentUrl.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intentUrl);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
                Intent intent_chooser = Intent.createChooser(intent, "Open File");
                intent_chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_chooser);
            }
        } catch (Exception e) {
            Crashlytics.log(1, "Line1154", "" + e.getMessage());
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showAddDialog() {
        // Each call builds a new dialog and repoints the shared dialog fields at its widgets, so
        // only the latest dialog receives price events and tooth reads.
        final Dialog d = new Dialog(this, R.style.MaterialDialog);
        d.setContentView(R.layout.preventive_add_layout);

        AutoCompleteTextView service = d.findViewById(R.id.add_service);
        dialogPrice = d.findViewById(R.id.add_price);
        dialogCurrency = d.findViewById(R.id.currency_spinner);
        ImageView decrease = d.findViewById(R.id.decrease);
        ImageView increase = d.findViewById(R.id.increase);
        TextView quantity = d.findViewById(R.id.quantity);
        TextView cancel = d.findViewById(R.id.cancel);
        TextView add = d.findViewById(R.id.add);
        lowerMatureTeeth = d.findViewById(R.id.lower_mature_teeth);
        upperMatureTeeth = d.findViewById(R.id.upper_mature_teeth);
        if (clinicState.equals("Canada") || clinicState.equals("United States")) {
            service.setHint(getResources().getString(R.string.treatment));
        } else service.setHint(getResources().getString(R.string.service));

        // A copy of the currency list backs the spinner; its order gives the indexes used when a
        // currency is selected.
        List<String> currenciesList = Utils.getCurrencyList();
        ArrayList<String> dialogCurrenciesList = new ArrayList<>();
        dialogCurrenciesList.addAll(currenciesList);
        SpinnerArrayAdapter currencyAdapter = new SpinnerArrayAdapter(this, android.R.layout.simple_list_item_1, dialogCurrenciesList);
        dialogCurrency.setAdapter(currencyAdapter);

        SpinnerArrayAdapter adapter;
        if (clinicState.equals("Canada")) {
            adapter = new SpinnerArrayAdapter(this, android.R.layout.simple_list_item_1, serviceNames);
        } else if (clinicState.contains("United States")) {
            adapter = new SpinnerArrayAdapter(this, android.R.layout.simple_list_item_1, serviceNames);
        } else
            adapter = new SpinnerArrayAdapter(this, android.R.layout.simple_list_item_1, serviceNames);
        service.setAdapter(adapter);
        // AutoCompleteTextView treats a threshold of zero or less as 1, so suggestions appear
        // after the first typed character.
        service.setThreshold(0);

        service.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including the text set when a suggestion is picked, clears the pick
                // before the item click sets it again.
                servicePosition = -1;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        service.setOnItemClickListener((parent, arg1, position, arg3) -> {
            Utils.hideKeyboard(this, service);
            // The position is found by the picked text; with duplicate names the first occurrence
            // wins.
            servicePosition = serviceNames.indexOf(service.getText().toString());
            if (clinicState.equals("Canada")) {
                // serviceNames holds only the treatments whose code matched a service item in
                // onCreate, so the treatment is the first one onCreate gave the chosen name.
                int treatment = 0;
                while (!serviceNames.get(servicePosition).equals(treatments.get(treatment).getTreatmentName())) treatment++;
                selectedTreatment = treatments.get(treatment);
                // Price and currency come from the picked treatment. A currency that is not in the
                // list gives index -1.
                dialogPrice.setText(selectedTreatment.getPrice());
                String selectedTreatmentCurrency = selectedTreatment.getCurrency();
                dialogCurrency.setSelection(Utils.getCurrencyList().indexOf(selectedTreatmentCurrency));
            } else if (clinicState.contains("United States")) {
                int treatment = 0;
                while (!serviceNames.get(servicePosition).equals(treatments.get(treatment).getTreatmentName())) treatment++;
                selectedTreatment = treatments.get(treatment);
                dialogPrice.setText(selectedTreatment.getPrice());
                String selectedTreatmentCurrency = selectedTreatment.getCurrency();
                dialogCurrency.setSelection(Utils.getCurrencyList().indexOf(selectedTreatmentCurrency));
            } else {
                // Other clinics fill price and currency from the parallel catalogue lists; a
                // currency that is not in the spinner list falls back to its first entry.
                if (servicePosition >= 0) {
                    dialogPrice.setText(servicePrices.get(servicePosition));

                    int currencyIndex = dialogCurrenciesList.indexOf(currencies.get(servicePosition));
                    if (currencyIndex == -1) {
                        currencyIndex = 0;
                    }
                    dialogCurrency.setSelection(currencyIndex);
                }
            }
            // Every pick resets the quantity to 1.
            quantity.setText("1");
        });

        increase.setOnClickListener(v -> {
            // The quantity text is parsed as an int and raised by one: "3" becomes "4".
            quantity.setText((Integer.parseInt(quantity.getText().toString()) + 1) + "");
        });

        decrease.setOnClickListener(v -> {
            if (!quantity.getText().equals("1")) {
                quantity.setText((Integer.parseInt(quantity.getText().toString()) - 1) + "");
            }
        });

        cancel.setOnClickListener(view -> {
            d.dismiss();
            d.cancel();
        });

        add.setOnClickListener(view -> {
            String serviceName = service.getText().toString();
            String price = dialogPrice.getText().toString();
            String currency = dialogCurrency.getSelectedItem().toString();
            String quantit = quantity.getText().toString();
            // Rows are checked in order: first name and price must be non-empty, then a suggestion
            // must have been picked.
            if (serviceName.length() == 0 || price.length() == 0) {
                Toast.makeText(this, getResources().getString(R.string.please_complete_all_fields), Toast.LENGTH_SHORT).show();
            } else {
                // The list's text form is stripped of brackets and spaces, so [11, 21] becomes
                // "11,21", the form toothTable splits on commas.
                String tooths = getCheckBoxes().toString().replace("[", "").replace("]", "").replaceAll(" ", "");

                if (serviceName.length() == 0) serviceName = "";
                if (price.length() == 0) price = "";
                if (quantit.length() == 0) quantit = "";
                if (tooths == null || tooths.length() == 0) tooths = "";

                if (servicePosition == -1) {
                    Toast.makeText(this, getResources().getString(R.string.please_select_service), Toast.LENGTH_SHORT).show();
                } else {
                    Preventive preventive1;
                    InvoiceRow row;
                    // North American rows put "0" first and the treatment id second. Other clinics
                    // put the catalogue service id first and "0" second, matching the slots
                    // onCreate reads back for each branch.
                    if (clinicState.equals("Canada")) {
                        preventive1 = new Preventive(selectedTreatment.getTreatmentName(), price, quantit, currency, tooths);
                        row = new InvoiceRow("0", selectedTreatment.getTreatmentId(), price, currency, quantit, tooths);
                    } else if (clinicState.contains("United States")) {
                        preventive1 = new Preventive(selectedTreatment.getTreatmentName(), price, quantit, currency, tooths);
                        row = new InvoiceRow("0", selectedTreatment.getTreatmentId(), price, currency, quantit, tooths);
                    } else {
                        preventive1 = new Preventive(serviceName, price, quantit, currency, tooths);
                        row = new InvoiceRow(serviceItems.get(servicePosition).getServiceId(), "0", price, currency, quantit, tooths);
                    }

                    try {
                        // initTable, called just below, resets and recomputes total from all rows,
                        // so this sum is replaced at once.
                        total += Integer.parseInt(price);
                    } catch (Exception ignore) {
                    }
                    // Both lists are appended together to keep display and JSON rows at the same
                    // index.
                    invoiceRows.add(row);
                    preventives.add(preventive1);

                    initTable();

                    d.dismiss();
                    d.cancel();
                }
            }
        });

        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        d.show();
    }

    @Subscribe
    public void onServicePriceEvent(ServicePriceEvent event) {
        // Only a 200 status updates the dialog, and only after an add dialog has been opened.
        if (event.getResponse().getStatusCode() == 200) {
            if (dialogPrice != null) {
                dialogPrice.setText(event.getResponse().getPrice());
                String selectedTreatmentCurrency = event.getResponse().getCurrency();
                dialogCurrency.setSelection(Utils.getCurrencyList().indexOf(selectedTreatmentCurrency));
            }
        }
    }

    @Override
    public void clicked() {
        // The shared fab callback opens the same add dialog as the fab click.
        showAddDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the spinner from outliving the visible screen, and unregistering
        // stops bus events until onResume.
        if (progressDialog != null)
            progressDialog.dismiss();
        BusProvider.getInstance().unregister(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onBackPressed() {
        // Same result rule as the up arrow, so both ways out report a started save the same way.
        if (preventiveSaved) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("preventive", preventive);
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 18 with RESULT_OK is handled. The "imageBitmap" extra names an
        // app-private file, which is decoded into the signature. A failed decode keeps the button
        // red.
        if (resultCode == Activity.RESULT_OK && requestCode == 18) {
            String signatureFile = data.getStringExtra("imageBitmap");
            try {
                FileInputStream fis = openFileInput(signatureFile);
                signatureImage = BitmapFactory.decodeStream(fis);
                if (signatureImage != null)
                    signature.setBackground(getResources().getDrawable(R.drawable.green_stroke_button_background));
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the tooth check boxes of the latest add dialog, with the upper row first and then the
     * lower, each in child order. Each tag must parse as an int, and other child views are
     * skipped. Example: upper 18 and 11 checked, lower 41 checked gives [18, 11, 41].
     */
    public List<Integer> getCheckBoxes() {
        List<Integer> teeth = new ArrayList<>();
        List<Integer> up = new ArrayList<>();
        List<Integer> down = new ArrayList<>();
        for (int i = 0; i < upperMatureTeeth.getChildCount(); i++) {
            View v = upperMatureTeeth.getChildAt(i);
            if (v instanceof FlipCheckBox) {
                FlipCheckBox el = (FlipCheckBox) v;
                if (el.isChecked()) {
                    up.add(Integer.parseInt(el.getTag().toString()));
                }
            }
        }
        for (int i = 0; i < lowerMatureTeeth.getChildCount(); i++) {
            View v = lowerMatureTeeth.getChildAt(i);
            if (v instanceof FlipCheckBox) {
                FlipCheckBox el = (FlipCheckBox) v;
                if (el.isChecked()) {
                    down.add(Integer.parseInt(el.getTag().toString()));
                }
            }
        }

        teeth.addAll(up);
        teeth.addAll(down);

        return teeth;
    }

    private PdfPTable toothTable() {
        ArrayList<String> invoiceRowTeeth = new ArrayList<>();
        for (int i = 0; i < preventives.size(); i++) {
            String tooth = preventives.get(i).getTooth();
            // Rows with a null or empty tooth add nothing; "18,21" adds 18 and 21.
            if (tooth != null && !tooth.equals("")) {
                invoiceRowTeeth.addAll(Arrays.asList(tooth.split(",")));
            }
        }

        // Sixteen columns, eight per half-arch, at 37% of the page width. The rows are: upper
        // images, upper labels, lower labels, lower images.
        PdfPTable nestedTable = new PdfPTable(16);
        nestedTable.setWidthPercentage(37);
        nestedTable.getDefaultCell().setBorder(0);

        try {
            BaseFont fontMedium = BaseFont.createFont("assets/fonts/Barlow-Medium.otf", "UTF-8", true);

            // Upper right teeth run from 18 down to 11 so that 11 meets 21 in the middle.
            for (int i = 18; i >= 11; i--) {


                // Each tooth drawable is found by name, scaled to 50 by 100 pixels and turned into
                // PNG bytes for iText.
                int id = getResources().getIdentifier("alb.ionian.dentem:drawable/teeth_" + i, null, null);
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();
                Bitmap bitmap_res = Bitmap.createScaledBitmap(bitmap, 50, 100, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap_res.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                PdfPCell pNestedCell1 = new PdfPCell(image, true);
                pNestedCell1.setPadding(3f);

                // A tooth named by any row, alone or in a comma-joined list, is outlined in blue.
                if (invoiceRowTeeth.contains(i + "")) {
                    pNestedCell1.setBorderColor(BaseColor.BLUE);
                    pNestedCell1.setBorderWidth(0.5f);
                } else {
                    pNestedCell1.setBorder(0);
                    if (i == 11) {
                        // Draws the midline between 11 and 21 when tooth 11 is not outlined.
                        pNestedCell1.setBorder(Rectangle.RIGHT);
                        pNestedCell1.setBorderColorRight(BaseColor.BLACK);
                    }
                }
                nestedTable.addCell(pNestedCell1);
            }

            for (int i = 21; i <= 28; i++) {
                int id = getResources().getIdentifier("alb.ionian.dentem:drawable/teeth_" + i, null, null);
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();
                Bitmap bitmap_res = Bitmap.createScaledBitmap(bitmap, 50, 100, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap_res.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                PdfPCell pNestedCell1 = new PdfPCell(image, true);
                pNestedCell1.setPadding(3f);

                if (invoiceRowTeeth.contains(i + "")) {
                    pNestedCell1.setBorderColor(BaseColor.BLUE);
                    pNestedCell1.setBorderWidth(0.5f);
                } else {
                    pNestedCell1.setBorder(0);
                    if (i == 21) {
                        // Draws the other side of the midline.
                        pNestedCell1.setBorder(Rectangle.LEFT);
                        pNestedCell1.setBorderColorLeft(BaseColor.BLACK);
                    }
                }
                nestedTable.addCell(pNestedCell1);
            }

            // Sixteen image cells complete the first row exactly.
            nestedTable.completeRow();

            // US clinics label teeth 1-16 on the upper row and 32 down to 17 on the lower row
            int index = 1;
            // For US clinics index goes from 1 to 16 across both upper label loops.
            for (int i = 18; i >= 11; i--) {
                Font font = new Font(fontMedium, 7, Font.NORMAL, BaseColor.BLACK);
                Chunk chunk;
                if (clinicState.toLowerCase().contains("united states")) {
                    chunk = new Chunk(index + "", font);
                    index++;
                } else
                    chunk = new Chunk(i + "", font);
                Paragraph content = new Paragraph(chunk);
                PdfPCell cell = new PdfPCell(content);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setBorder(0);
                cell.setBorder(Rectangle.BOTTOM);
                cell.setBorderColorBottom(BaseColor.BLACK);
                if (i == 11) {
                    cell.setBorder(Rectangle.BOTTOM | Rectangle.RIGHT);
                    cell.setBorderColorRight(BaseColor.BLACK);
                }
                nestedTable.addCell(cell);
            }

            for (int i = 21; i <= 28; i++) {
                Font font = new Font(fontMedium, 7, Font.NORMAL, BaseColor.BLACK);
                Chunk chunk;
                if (clinicState.toLowerCase().contains("united states")) {
                    chunk = new Chunk(index + "", font);
                    index++;
                } else
                    chunk = new Chunk(i + "", font);

                Paragraph content = new Paragraph(chunk);
                PdfPCell cell = new PdfPCell(content);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setBorder(0);
                cell.setBorder(Rectangle.BOTTOM);
                cell.setBorderColorBottom(BaseColor.BLACK);
                if (i == 21) {
                    cell.setBorder(Rectangle.BOTTOM | Rectangle.LEFT);
                    cell.setBorderColorLeft(BaseColor.BLACK);
                }
                nestedTable.addCell(cell);
            }
            nestedTable.completeRow();
            // After the upper loops index is 17; adding 15 gives 32, which is printed under tooth
            // 48 and then counted down to 17 under tooth 38.
            index = index + 15;
            // Lower labels run 48 to 41 and then 31 to 38, mirroring the upper layout, with a top
            // border in place of a bottom one.
            for (int i = 48; i >= 41; i--) {
                Font font = new Font(fontMedium, 7, Font.NORMAL, BaseColor.BLACK);
                Chunk chunk;
                if (clinicState.toLowerCase().contains("united states")) {
                    chunk = new Chunk(index + "", font);
                    index--;
                } else
                    chunk = new Chunk(i + "", font);
                Paragraph content = new Paragraph(chunk);
                PdfPCell cell = new PdfPCell(content);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setBorder(0);
                cell.setBorder(Rectangle.TOP);
                cell.setBorderColorTop(BaseColor.BLACK);
                if (i == 41) {
                    cell.setBorder(Rectangle.RIGHT | Rectangle.TOP);
                    cell.setBorderColorRight(BaseColor.BLACK);
                }
                nestedTable.addCell(cell);
            }
            for (int i = 31; i <= 38; i++) {
                Font font = new Font(fontMedium, 7, Font.NORMAL, BaseColor.BLACK);
                Chunk chunk;
                if (clinicState.toLowerCase().contains("united states")) {
                    chunk = new Chunk(index + "", font);
                    index--;
                } else
                    chunk = new Chunk(i + "", font);
                Paragraph content = new Paragraph(chunk);
                PdfPCell cell = new PdfPCell(content);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setBorder(0);
                cell.setBorder(Rectangle.TOP);
                cell.setBorderColorTop(BaseColor.BLACK);
                if (i == 31) {
                    cell.setBorder(Rectangle.TOP | Rectangle.LEFT);
                    cell.setBorderColorLeft(BaseColor.BLACK);
                }
                nestedTable.addCell(cell);
            }

            nestedTable.completeRow();

            // The lower images use the same highlight and midline rules as the upper ones.
            for (int i = 48; i >= 41; i--) {

                int id = getResources().getIdentifier("alb.ionian.dentem:drawable/teeth_" + i, null, null);
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();
                Bitmap bitmap_res = Bitmap.createScaledBitmap(bitmap, 50, 100, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap_res.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                PdfPCell pNestedCell1 = new PdfPCell(image, true);
                pNestedCell1.setPadding(3f);
                if (invoiceRowTeeth.contains(i + "")) {
                    pNestedCell1.setBorderColor(BaseColor.BLUE);
                    pNestedCell1.setBorderWidth(0.5f);
                } else {
                    pNestedCell1.setBorder(0);
                    if (i == 41) {
                        pNestedCell1.setBorder(Rectangle.RIGHT);
                        pNestedCell1.setBorderColorRight(BaseColor.BLACK);
                    }
                }
                nestedTable.addCell(pNestedCell1);
            }
            for (int i = 31; i <= 38; i++) {
                int id = getResources().getIdentifier("alb.ionian.dentem:drawable/teeth_" + i, null, null);
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();
                Bitmap bitmap_res = Bitmap.createScaledBitmap(bitmap, 50, 100, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap_res.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                PdfPCell pNestedCell1 = new PdfPCell(image, true);
                pNestedCell1.setPadding(3f);
                if (invoiceRowTeeth.contains(i + "")) {
                    pNestedCell1.setBorderColor(BaseColor.BLUE);
                    pNestedCell1.setBorderWidth(0.5f);
                } else {
                    pNestedCell1.setBorder(0);
                    if (i == 31) {
                        pNestedCell1.setBorder(Rectangle.LEFT);
                        pNestedCell1.setBorderColorLeft(BaseColor.BLACK);
                    }
                }
                nestedTable.addCell(pNestedCell1);
            }

            nestedTable.completeRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nestedTable;
    }

}
