/*
 * Collects the details of a new stock count in a popup-sized window: a document number and today's
 * date, both filled in and locked, plus an inspector and a location typed by the user. getNextNo
 * builds the document number from today's date and the sequence reported by the stock header
 * service. On OK the inputs are validated; a valid header becomes the application's current
 * header, is inserted through the database helper, and StartCountingActivity opens with the
 * document number before this screen finishes.
 */
package com.rallalin.stockcount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallalin.stockcount.model.CountHeader;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class PopUpActivity extends AppCompatActivity {

    //class variable for date
    SimpleDateFormat simpledateformat;
    //settingup a calander
    Calendar calander;
    String date;
    String dateDocnum;

    private Date countDate;
    private MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_window_layout);
        Toolbar toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        setTheme(R.style.Popup);
        app = (MyApplication) getApplication();

        final EditText mEditDocNum = findViewById(R.id.eDocNum);
        final EditText mEditDate = findViewById(R.id.eCountDatePop);
        final EditText mEditInspector = findViewById(R.id.et_Inspector);
        final EditText mEditLocation = findViewById(R.id.et_Location);
        Button mEBtnDialogOK = findViewById(R.id.popUpOkButton);
        final DBHelper dbhelper = DBHelper.getInstance(this);

        final CountHeader header = new CountHeader();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The window takes 80% of the screen width and 70% of its height, so a 1080 x 1920 pixel
        // display gives an 864 x 1344 window.
        getWindow().setLayout((int)(width*.8),(int)(height*.7));

        // Locked so the shown date always matches the day encoded in the document number.
        mEditDate.setEnabled(false);

        //setting all time using calender
        calander = Calendar.getInstance();
        // The month uses the locale's short name, so in an English locale March shows as Mar.
        simpledateformat = new SimpleDateFormat("dd-MMM-yyyy");
        date = simpledateformat.format(calander.getTime());
        mEditDate.setText(date);
        final Context context = this;

        // Formatting and then parsing with the same day-level pattern gives a Date at midnight of
        // today, which getNextNo turns into year, month and day.
        dateDocnum = simpledateformat.format(calander.getTime());

        mEditDocNum.setEnabled(false);
        try {
            countDate = simpledateformat.parse(dateDocnum);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mEditDocNum.setText(getNextNo(countDate,"PI"));

        //onclick listener
        mEBtnDialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern matches any of " * / : < > ? | } or a backslash; one such character
                // anywhere in the inspector or the location stops the save with a toast.
                Pattern p = Pattern.compile("[\"*/:<>?|}\\\\]");
                //checking validating location and inspectore specific charcter
                boolean invalid =p.matcher(mEditInspector.getText().toString()).find();
                if(invalid)
                {
                    Toast.makeText(context, getResources().getString(R.string.msg_error_following_character_inspector), Toast.LENGTH_SHORT).show();
                    return;
                }
                invalid =p.matcher(mEditLocation.getText().toString()).find();
                if(invalid)
                {
                    Toast.makeText(context, getResources().getString(R.string.msg_error_following_character_location), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The empty checks run only after the character checks, the inspector is checked
                // before the location, and each tap shows at most one message.
                if(String.valueOf(mEditInspector.getText()).equals("") || mEditInspector.getText().length() < 1) {
                    Toast.makeText(context, "Inspector cannot be null or less than 1 character", Toast.LENGTH_SHORT).show();
                }
                else if(String.valueOf(mEditLocation).equals("") || mEditLocation.getText().length() < 1) {
                    Toast.makeText(context, "Location cannot be null or less than 1 character", Toast.LENGTH_SHORT).show();
                }
                //if all conditions are satisfied, save the header and start counting
                else
                {
                    header.setDocNum(mEditDocNum.getText().toString());
                    header.setCountingDate(mEditDate.getText().toString());
                    header.setInspector(mEditInspector.getText().toString());
                    header.setLoc(mEditLocation.getText().toString());
                    app.setCurrentHeader(header);

                    dbhelper.stockHeaderService.insertCountHeader(header);

                    Intent intent = new Intent(getApplicationContext(), StartCountingActivity.class);
                    // The counting screen receives the document number under the "docnum" key.
                    intent.putExtra("docnum", String.valueOf(mEditDocNum.getText()));
                    startActivity(intent);
                    // Finishing removes this popup, so going back from the counting screen does
                    // not return here.
                    finish();
                }
            }
        });
    }

    /**
     * Returns prefix + yyyy + MM + dd + a 3-digit sequence. For example, month 3, day 7 and sequence
     * 12 give "PI" + year + "0307012".
     */
    public String getNextNo(Date selectedDate, String prefix)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);

        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        //format for two digit and three digit
        NumberFormat twoDigit =  NumberFormat.getIntegerInstance();
        // A minimum and maximum of 2 pad month and day to two digits, so March 7 gives 03 and 07.
        twoDigit.setMaximumIntegerDigits(2);
        twoDigit.setMinimumIntegerDigits(2);
        NumberFormat threeDigit =  NumberFormat.getIntegerInstance();
        // With a maximum of 3 integer digits NumberFormat keeps only the lowest three, so sequence
        // 5 formats as 005 and 1012 as 012.
        threeDigit.setMaximumIntegerDigits(3);
        threeDigit.setMinimumIntegerDigits(3);

        List<CountHeader> countHeaderList = DBHelper.getInstance(this).stockHeaderService.getCountHeader();
        int sequence;
        // With stored headers, the first header in the returned list supplies the sequence; with
        // none, a new CountHeader's getNextNo provides the starting value. Either way the text
        // must be an integer, or parseInt throws NumberFormatException.
        if(countHeaderList !=null && !countHeaderList.isEmpty())
        {
            CountHeader h=countHeaderList.get(0);
            sequence=Integer.parseInt(h.getNextNo());
        }
        else
        {
            CountHeader h=new CountHeader();
            sequence=Integer.parseInt(h.getNextNo());
        }

        String strSq = threeDigit.format(sequence);
        return prefix + String.valueOf(year) + twoDigit.format(month) + twoDigit.format(day)+strSq;
    }
}
