/*
 * Shows and edits a patient's name, surname, birthday, email, phone with country code, gender and
 * profile image. Fields start disabled. The edit menu item enables them and swaps in save, which
 * after one second copies the fields into the User and sends it with Communicator.updatePatient.
 * Tapping the image opens a gallery-or-camera chooser, and the pick is cropped, then decoded,
 * shown and uploaded as Base64 JPEG. The add-image item requests storage permission and opens
 * AddImagery, and an OK result fetches the patient again.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.clinic.AddImagery;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.MyCropper;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PatientProfileFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Argument key for the patient. onViewCreated reads the patient without a null check, so
     * callers must supply it.
     */
    private static final String PATIENT = "patient";

    @BindView(R.id.patient_profile_image) ImageView profileImage;
    @BindView(R.id.patient_male_radio) RadioButton maleRadio;
    @BindView(R.id.patient_female_radio) RadioButton femaleRadio;
    @BindView(R.id.patient_name) EditText name;
    @BindView(R.id.patient_surname) EditText surname;
    @BindView(R.id.patient_birthday) EditText birthday;
    @BindView(R.id.patient_email) EditText email;
    @BindView(R.id.patient_phone) EditText phone;
    @BindView(R.id.country_code_spinner) Spinner countryCodeSpinner;

    private User patient;
    /**
     * Holds the full spinner entry after the initial match, and only the text before the first
     * space once an item is selected.
     */
    private String countryCode;

    private MenuItem edit, save;

    /**
     * The saving dialog is static, so every instance shares it.
     */
    public static ProgressDialog dialog;

    public PatientProfileFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            patient = (User) getArguments().getSerializable(PATIENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_profile, container, false);
        setHasOptionsMenu(true);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        name.setText(patient.getName());
        surname.setText(patient.getSurname());
        birthday.setText(patient.getBirthday());
        email.setText(patient.getEmail());

        final String[] pcc = getResources().getStringArray(R.array.pcc);
        ArrayAdapter<String> countryCodeAdapter = new ArrayAdapter<>(getContext(), R.layout.country_code_spinner_layout, pcc);
        countryCodeSpinner.setAdapter(countryCodeAdapter);
        countryCodeSpinner.setOnItemSelectedListener(this);
        // The first entry containing the stored code followed by a space is selected. For code
        // "44" that is the first entry containing "44 ", anywhere in the text. With no match,
        // countryCode is left as it was.
        for (int i = 0; i < pcc.length; i++) {
            if (pcc[i].contains(patient.getCountryCode() + " ")) {
                countryCode = pcc[i];
                countryCodeSpinner.setSelection(i);
                break;
            }
        }
        phone.setText(patient.getPhone());

        // Only "f" or "F" counts as female. Any other value, including null, shows male.
        if (patient.getGender() != null && (patient.getGender().equals("f") || patient.getGender().equals("F"))) {
            femaleRadio.setChecked(true);
            profileImage.setImageResource(R.mipmap.icon_female);
        } else {
            maleRadio.setChecked(true);
            profileImage.setImageResource(R.mipmap.icon_male);
        }

        // The form opens read-only, matching the menu, which hides save.
        setEnabled(false);
    }

    @OnClick(R.id.patient_profile_image) void OnProfileImageClick() {
        // The chooser result comes back under CAMERA_REQUEST and is cropped in onActivityResult.
        startActivityForResult(MyCropper.galleryOrCamera(), Constants.RequestCode.CAMERA_REQUEST);
    }

    /**
     * @param requestCode - requestCode to match with corresponding permissions to handle them.
     * @param permissions - List of permissions asked.
     * @param grantResults - Results of permissions response (GRANTED | DENIED).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.RequestCode.STORAGE_REQUEST:
                // After a granted storage permission AddImagery opens with the user id. Its OK
                // result under the same code reloads the patient in onActivityResult.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getContext(), AddImagery.class);
                    intent.putExtra("user_id", patient.getUserId());
                    startActivityForResult(intent, Constants.RequestCode.STORAGE_REQUEST);
                } else {
                    Toast.makeText(getContext(), "You need to give storage permission to continue", Toast.LENGTH_SHORT).show();
                }
                break;
            case Constants.RequestCode.CAMERA_PERMISSION_REQUESTS:
                // Any non-empty result array starts the chooser, whatever the individual results
                // are.
                if (grantResults.length > 0) {
                    startActivityForResult(Utils.galleryOrCamera(), Constants.RequestCode.CAMERA_REQUEST);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case Constants.RequestCode.CAMERA_REQUEST:
                // A camera or gallery result and a crop-library pick are handled the same way.
                case Crop.REQUEST_PICK:
                    Uri imageUri = getPickImageResultUri(data);
                    if(imageUri != null) {
                        // on this step we are cropping the picture that we have chosen
                        Utils.beginCrop(getActivity(), Constants.CROP_WITH_SIZE, imageUri, 200);
                    }
                    break;
                case Constants.RequestCode.STORAGE_REQUEST:
                    // An image was uploaded: PatientProfile reloads the patient, so its tabs show it.
                    new Communicator().getPatient(getContext(), patient.getUserId());
                    break;
                case Crop.REQUEST_CROP:
                    // Handed on by PatientProfile: the cropped photo is shown and uploaded.
                    uploadProfileImage(Crop.getOutput(data));
                    break;
            }
        }
    }

    /**
     * Toggling gender only swaps the icon. The value saved is read from femaleRadio when saving.
     */
    @OnClick({R.id.patient_male_radio, R.id.patient_female_radio}) void onRadioButtonClicked(RadioButton radioButton) {
        boolean checked = radioButton.isChecked();
        switch (radioButton.getId()) {
            case R.id.patient_male_radio:
                if (checked) {
                    profileImage.setImageResource(R.mipmap.icon_male);
                }
                break;
            case R.id.patient_female_radio:
                if (checked) {
                    profileImage.setImageResource(R.mipmap.icon_female);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_patient_edit, menu);
        edit = menu.findItem(R.id.edit);
        save = menu.findItem(R.id.save_patient);
        // Save stays hidden until edit is chosen, and the two items then swap visibility.
        save.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_patient) {
            // The menu swaps back at once, while the actual save runs one second later.
            savePatient();
            edit.setVisible(true);
            save.setVisible(false);
        } else if (item.getItemId() == R.id.edit) {
            setEnabled(true);
            edit.setVisible(false);
            save.setVisible(true);
        } else if (item.getItemId() == R.id.add_image) {
            // The outcome arrives in onRequestPermissionsResult under STORAGE_REQUEST.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.RequestCode.STORAGE_REQUEST);
        }
        return super.onOptionsItemSelected(item);
    }

    private void savePatient() {
        // The Handler posts to the thread that created it. Fields are copied and sent only when
        // the delayed task runs, so edits made during that second are still saved.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            dialog = ProgressDialog.show(getActivity(), "", "Saving...", true, true);

            String gender = "";
            try {
                // If the radio reference is null, the exception is caught and an empty gender is
                // sent.
                gender = femaleRadio.isChecked() ? "f" : "m";
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            patient.setName(name.getText().toString());
            patient.setSurname(surname.getText().toString());
            patient.setEmail(email.getText().toString());
            patient.setBirthday(birthday.getText().toString());
            patient.setPhone(phone.getText().toString());
            patient.setCountryCode(countryCode);
            patient.setGender(gender);

            // Drinker, smoker and pregnancy are reset to 0 on every save, whatever the patient had
            // before.
            patient.setDrinker(0);
            patient.setSmoker(0);
            patient.setPregnancy(0);

            new Communicator().updatePatient(getContext(), patient);

            setEnabled(false);
        }, 1000);
    }

    private void uploadProfileImage(Uri cropped) {
        try {
            // Only IOException from opening the stream is caught here.
            Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(cropped));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The decoded bitmap is recompressed as JPEG at quality 100. It is then shown, and the
            // bytes are sent as Base64 under a name built from Utils.createToken(5) plus ".jpg",
            // lowercased.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            profileImage.setImageBitmap(bitmap);
            new Communicator().addPatientProfileImage(getContext(), patient.getUserId(),
                    Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT), (Utils.createToken(5) + ".jpg").toLowerCase());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        // The camera output is profile.png in the external cache directory. The result is null
        // when that directory is unavailable.
        File getImage = getActivity().getExternalCacheDir();
        if (getImage != null) {
            outputFileUri = Uri.fromFile(new File(getImage.getPath(), "profile.png"));
        }
        return outputFileUri;
    }

    /**
     * Get the URI of the selected image.<br/>
     * Will return the correct URI for camera and gallery image.
     *
     * @param data the returned data of the activity result
     */
    public Uri getPickImageResultUri(Intent data) {
        // Null data counts as a camera result and so yields the capture URI. Otherwise only the
        // ACTION_IMAGE_CAPTURE action counts as camera, and any other intent yields
        // data.getData().
        boolean isCamera = true;
        if (data != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws when the first setEnabled unboxes
     * it.
     */
    public void setEnabled(Boolean enabled) {
        name.setEnabled(enabled);
        surname.setEnabled(enabled);
        birthday.setEnabled(enabled);
        email.setEnabled(enabled);
        maleRadio.setEnabled(enabled);
        femaleRadio.setEnabled(enabled);
        countryCodeSpinner.setEnabled(enabled);
        phone.setEnabled(enabled);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The selected row's text is cut at the first space, shown that way and stored, so an
            // entry "44 X" becomes "44". A null view or label is caught and printed.
            TextView textView = view.findViewById(R.id.text1);
            String pcc = textView.getText().toString().split(" ")[0];
            textView.setText(pcc);
            countryCode = pcc;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * With nothing selected, the stored country code stays unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
