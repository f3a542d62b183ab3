/*
 * Base screen for entering a record: it launches barcode scanning, speech recognition, camera or
 * album pickers, a date picker and image viewing, and routes each result back through
 * onActivityResult into empty hook methods that subclasses fill in. Image work spans several round
 * trips: showPhotoSourceDialog records file paths in static fields, and later result codes read
 * those same fields to find the source and output files. When the host is an
 * ExpenseManagerController, hideKeyboard and refreshController show or hide its calculator by
 * casting the activity.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.AppUtils;
import valneria.utils.CameraUtils;
import valneria.utils.GeocodeHelper;
import valneria.view.CWSpinner;
import valneria.viewcontroller.BarcodeCaptureActivity;
import valneria.viewcontroller.ExpenseManagerController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EntryInputFragment extends Fragment implements CWSpinner.OnSpinnerOpenListener {

	/**
	 * Static, so the capture source and output paths outlive this instance and are shared by every
	 * EntryInputFragment; the dialog, the code-12 branch and the capture results all read and
	 * overwrite them.
	 */
	private static String capturePath = "";
	private static String captureOutputPath = "";
	/**
	 * Path of the attached image; the empty string means none, which showImageMenu checks before
	 * viewing.
	 */
	protected String imagePath = "";
	/**
	 * Set from the code-10005 result and read again inside the geocoding callback.
	 */
	private LatLng location;
	/**
	 * File URI of the camera target, used when the camera result arrives with a null Intent.
	 */
	private Uri photoUri;

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        /* Invoice */
        String invoiceStr = null;
        // A non-null scan result takes precedence over every other request code in this first
        // chain; the ZXing parser gives null for codes it did not issue, so other results fall
        // through.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            invoiceStr = scanResult.getContents();
            if (invoiceStr != null) {
            	onInvoiceScanned(invoiceStr);
            } else {
            	main.showToast(getActivity(), getString(R.string.msg_scan_invoice_fail));
            }
        } else if (requestCode == 9001) {
        	// Code 9001 comes from startBarcodeScan's BarcodeCaptureActivity path, which returns
        	// the decoded text in the "content" extra; a canceled scan does nothing.
        	if (resultCode == Activity.RESULT_OK) {
        		invoiceStr = intent.getStringExtra("content");
	        	if (invoiceStr != null) {
	            	onInvoiceScanned(invoiceStr);
	            	Log.e("Invocie callback", invoiceStr);
	            } else {
	            	AnalyticsTracker.trackNote(getActivity(), "記一筆-掃描發票失敗");
	            	main.showToast(getActivity(), getString(R.string.msg_scan_invoice_fail));
	            	Log.e("Invocie callback Fail", "Invocie callback Fail");
	            }
			}
        }
        /* Voice */
        else if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            // 取得語音轉換文字字串集合
        	ArrayList<String> data = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The recognizer's hypotheses are copied into a final list so the click listener below
            // can read the chosen entry.
            final List<String> results = new ArrayList<String>();

            results.clear();

            for (int i = 0; i < data.size(); i++) {
                results.add(data.get(i));
            }

            CharSequence[] items = results.toArray(new String [results.size()]);

            // 顯示語音轉換文字結果選單
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            // No item is preselected (-1); tapping entry i passes results.get(i) to onVoiceResult,
            // so the second of three hypotheses sends results.get(1).
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	onVoiceResult(results.get(item));

                    dialog.cancel();
                }
            });
            builder.setTitle(this.getResources().getString(R.string.in_selectvoice));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
        /* Number Input */
        else if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
        	// The "Number" extra string is passed unchanged to onNumberResult.
        	onNumberResult(intent.getExtras().getString("Number"));
        }
        /* Picked image */
        else if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            Uri data = intent.getData();
            if (data.toString().indexOf("content://") >= 0) {
                String realPath = getRealPath(data);
                imagePath = realPath;
            } else {
                imagePath = data.getPath();
            }
        	
        	onImageLoaded(main.decodeSampledBitmap(imagePath));
        } else if (requestCode == 1009) {

            // capturePath holds the file prepared by showPhotoSourceDialog; when the result has no
            // Intent, photoUri's path is used instead, and any exception there shows the
            // out_dc_err toast.
            if (resultCode == Activity.RESULT_OK) {

                if (intent != null) {
                    if (intent.getExtras()!=null) {

                    	imagePath = capturePath;
                    	onImageLoaded(main.decodeSampledBitmap(capturePath));
                    } else {
                    	imagePath = capturePath;
                    	onImageLoaded(main.decodeSampledBitmap(capturePath));
                    }
                } else {
                	try {
                		imagePath = photoUri.getPath();
                		onImageLoaded(main.decodeSampledBitmap(photoUri.getPath()));
                	} catch (Exception e1) {
                		main.showToastWithDuration(getActivity(), getResources().getString(R.string.out_dc_err), false);
                	}
                }
            }
        } 
        
        
        
        // This second chain runs after the first whatever it did; code 11 starts the capture step
        // again with the paths already held in the static fields.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
        	CameraUtils.startCapture(this, capturePath, captureOutputPath);
        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
        	// imagePath takes the picked file at once, then the capture step runs from that file
        	// into a new timestamped _catch.jpg name under the valneria folder.
        	Uri uri = intent.getData();
        	imagePath = CameraUtils.getPathFromUri(getActivity(), uri);
        	  
			capturePath = CameraUtils.getPathFromIntent(getActivity(), intent);
        	// An empty source path means the pick could not be resolved, so the album error toast
        	// replaces the capture step.
        	if (!AppUtils.isEmpty(capturePath)) {
        		
        		/* Set base file name */
        		String baseFileName = Environment.getExternalStorageDirectory()+"/valneria/valneria_"+String.valueOf(System.currentTimeMillis()); 
        		String outputFileName = baseFileName+"_catch.jpg"; 
        		
    			File csvFileFolder = new File(Environment.getExternalStorageDirectory()+"/valneria");
    			// Creates the folder if it is missing; the return value is ignored, so an existing
    			// folder is fine.
    			csvFileFolder.mkdir();
    			
    			captureOutputPath = outputFileName;
    			CameraUtils.startCapture(this, capturePath, captureOutputPath);
    			
    		} else {
    			main.showToast(getActivity(), getString(R.string.msg_album_err));
    		}
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
        	
        	// Code 5 ends the capture step: the file written to captureOutputPath becomes the
        	// attached image.
        	imagePath = captureOutputPath;
            onImageLoaded(main.decodeSampledBitmap(captureOutputPath));
        	
        } else if (requestCode == 10005 && resultCode == Activity.RESULT_OK) {
			// Missing extras read as 0.0; reverse geocoding answers asynchronously, passing the
			// address, or null on failure, together with the location to onLocationResult.
			double Lat = intent.getExtras().getDouble("Bundle_GPS_Lat");
			double Lon = intent.getExtras().getDouble("Bundle_GPS_Lon");
			location = new LatLng(Lat, Lon);
			GeocodeHelper.reverseGeocode(location, new GeocodeHelper.GeocodeCallback() {
				@Override
				public void onResult(boolean success, String addrString) {
					if (success) {
						onLocationResult(addrString, location);
					} else {
						onLocationResult(null, location);
					}
				}
			});
        } 
        // The base implementation is invoked for every code, handled here or not.
        super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Empty hooks: onActivityResult and the dialogs call them with their results, so a subclass
	 * overrides only the ones it needs.
	 */
	protected void onVoiceResult(String r) {
		
	}

	protected void onImageLoaded(Bitmap r) {
		
	}
	
	/**
	 * Called by showDatePicker's callback with the chosen date built as year/month/day text; empty
	 * here.
	 */
	protected void setDateText(EditText entryDate, StringBuilder date) {
    }
    
    protected void onInvoiceScanned(String r) {
    	
    }
    
    public void onLocationResult(String r, LatLng latLng) {
        
    }

    public void onNumberResult(String result) {
		
	}
    
    /**
     * Returns without action when detached. main.newScanEngine picks the in-app
     * BarcodeCaptureActivity, answered on code 9001, or the ZXing integrator, whose answer is
     * recognized by parseActivityResult.
     */
    public void startBarcodeScan() {
        Activity activity = getActivity();
        if (activity==null)
            return;

        main.showToastWithDuration(getActivity(), getResources().getString(R.string.scanhint) , true);
        if (main.newScanEngine) {
            Intent i = new Intent(getActivity(),BarcodeCaptureActivity.class);
            i.putExtra("AutoFocus", true);
            i.putExtra("UseFlash", false);
            startActivityForResult(i, 9001);
        } else {
        	IntentIntegrator.forSupportFragment(EntryInputFragment.this).initiateScan(IntentIntegrator.ALL_CODE_TYPES);
        }
	}
    
    @SuppressWarnings("deprecation")
    protected void showDatePicker(final EditText entryDate) {
    	// Starts from today; a non-empty field is parsed as year/month/day split on "/". Calendar
    	// and DatePickerDialog count months from 0, so a stored month 5 becomes 4 here and
    	// onDateSet adds the 1 back. If parsing fails midway, values parsed before the failure
    	// keep their new numbers and the rest stay at today.
    	Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (!AppUtils.isEmpty(entryDate.getText().toString())) {
        	String[] dateArray;
			try {
				dateArray = entryDate.getText().toString().split("/");
				year = Integer.valueOf(dateArray[0]);
	        	month = Integer.valueOf(dateArray[1])-1;
	        	day = Integer.valueOf(dateArray[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				StringBuilder date = new StringBuilder().append(year).append("/").append(main.padTwoDigits(month + 1)).append("/").append(main.padTwoDigits(dayOfMonth));
				setDateText(entryDate, date);
			}
        }, year, month, day);
        dialog.show();
    }

    /**
     * With an ExpenseManagerController host, the calculator opens seeded with the field's current
     * text; then the soft keyboard for that field's window is hidden. A null field skips both
     * steps.
     */
    protected void hideKeyboard(EditText entryItem) {
    	Activity activity = getActivity();
    	if (activity instanceof ExpenseManagerController && entryItem != null) {
    		((ExpenseManagerController)activity).showCalculator(entryItem.getText().toString());
    	}

    	if(entryItem!=null) {
    		InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    		inputMethodManager.hideSoftInputFromWindow(entryItem.getWindowToken(), 0);
    	}
    }
    
    /**
     * Hides the host's calculator; onOpen calls this whenever a CWSpinner opens.
     */
    protected void refreshController() {
    	Activity activity = getActivity();
    	if (activity instanceof ExpenseManagerController) {
    		((ExpenseManagerController)activity).hideCalculator();
    	}
    }
    
    /**
     * Reads the DATA column of the first row, or gives "" when the provider has no such column or
     * row. managedQuery leaves the cursor's lifecycle to the activity, so it is not closed here.
     */
    protected String getRealPath(Uri uri) {
		String[] proj={MediaStore.Images.Media.DATA};
		Cursor picCursor = getActivity().managedQuery(uri, proj, null,null,null);
		// Checking the column index and the row first keeps getColumnIndexOrThrow below from
		// throwing, and an unresolvable URI yields "".
		if (picCursor == null || picCursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0 || !picCursor.moveToFirst())
			return "";
		int column_index = picCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		picCursor.moveToFirst();
		String imgPath = picCursor.getString(column_index);
		
		return imgPath;
	}
    
    /**
     * Camera saves to valneria_<t>.jpg (photoUri, capturePath) and names valneria_<t>_catch.jpg as
     * output, both with one timestamp. Album sets only the output path and leaves photoUri as it
     * was.
     */
    protected void showPhotoSourceDialog() {
        List<String> itemlist = new ArrayList<String>();
        
        itemlist.add(getResources().getString(R.string.menu_camera));
        itemlist.add(getResources().getString(R.string.menu_album));
        
        CharSequence[] items = itemlist.toArray(new String [itemlist.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Camera is preselected; tapping an item closes the dialog before the chosen source
        // starts.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();
                if (item==0) {
                    // capture new image
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    /* Set base file name */
					String baseFileName = Environment.getExternalStorageDirectory()+"/valneria/valneria_"+String.valueOf(System.currentTimeMillis()); 
					String baseCaptureName = baseFileName+"_catch.jpg"; 
					String outputFileName = baseFileName+".jpg"; 
					
					File csvFileFolder = new File(Environment.getExternalStorageDirectory()+"/valneria");
					csvFileFolder.mkdir();
					
                    File photo = new File(outputFileName);
                    photoUri = Uri.fromFile(photo);
                    capturePath = photo.getPath();
            		captureOutputPath = baseCaptureName;
            		// Only the source path is passed here; captureOutputPath stays stored for the
            		// later capture steps that codes 11 and 5 read.
            		CameraUtils.startCapture(EntryInputFragment.this, capturePath);
                } else if (item==1) {
                    //pick from album
                    
                    /* Set base file name */
					String baseFileName = Environment.getExternalStorageDirectory()+"/valneria/valneria_"+String.valueOf(System.currentTimeMillis()); 
					// If the pick returns on code 12, that branch replaces this name with a fresh
					// timestamp before the capture step uses it.
					captureOutputPath = baseFileName+"_catch.jpg"; 
					
					CameraUtils.pickFromAlbum(EntryInputFragment.this);
                    
                }
            }
        });
        //touch the other place to close dialog
        builder.create().show();
    }
    
    protected void showImageMenu(final ImageView view) {
    	List<String> itemlist = new ArrayList<String>();
    	itemlist.add(getResources().getString(R.string.main_menu9_1));
    	itemlist.add(getResources().getString(R.string.main_menu9_2));
		
		CharSequence[] items = itemlist.toArray(new String [itemlist.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        dialog.cancel();
		        if (item==0) {
		        	// Viewing needs an attached image; an empty path shows the photo error toast
		        	// instead.
		        	if (imagePath.equalsIgnoreCase("")) {
						main.showToastWithDuration(getActivity(), getResources().getString(R.string.photoerror), false);
						return;
					}
					
					try {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_VIEW);
						// The stored path is opened in an external viewer as a file URI; if
						// starting it throws, the same toast is shown.
						intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
						startActivityForResult(intent, 8000); 
					} catch (Exception e) {
						main.showToastWithDuration(getActivity(), getResources().getString(R.string.photoerror), false);
					}
		        	
		        	
		        } if (item==1) {
		        	// Removal clears the path and puts the placeholder drawable back when a view
		        	// was given.
		        	imagePath = ""; 
		        	if (view!=null) {
		        		view.setImageResource(R.drawable.coolpix);
		        	}
		        }
		    }
		});
		builder.setTitle(getResources().getString(R.string.main_menu9_title));
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		builder.create().show();
	}
    
    
    protected void startVoiceInput() {
    	// 宣告語音辦識 Intent。
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Results come back on code 1234; if the recognizer activity cannot be started, the
        // exception shows the soft_voice toast.
        try {
        	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, this.getResources().getString(R.string.soft_voicetxt));
            // 指定語音辦識 Intent 的回傳意圖。
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
        	main.showToastWithDuration(getActivity(), getResources().getString(R.string.soft_voice), true);
        }

    }

    
    public void onPrepareSave() {
	}
    
    protected void closeWithTransition() {
    	getActivity().finish();
    	// Called right after finish so the given animations replace the default exit transition.
    	getActivity().overridePendingTransition(R.anim.pop_break,R.anim.pop_down);
    }

	/**
	 * Runs whenever a CWSpinner opens, hiding the host's calculator.
	 */
	@Override
	public void onOpen() {
		refreshController();
	}
}
