package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.sumup.merchant.api.SumUpAPI;
import com.sumup.merchant.api.SumUpPayment;
import syrazo.activitys.ReceiptActivity;
import syrazo.restful.RestPost;
import syrazo.taximessage.fragments.AcceptedRequestFragment;
import syrazo.taximessage.message.GetRequests;
import syrazo.taximessage.rest.AccountLogin;
import syrazo.taximessage.rest.AcountState;
import syrazo.taximetter.fragments.ExtraTarifSettings;
import syrazo.taximetter.fragments.FuelSettings;
import syrazo.taximetter.fragments.HistoryFragment;
import syrazo.taximetter.fragments.HudFragment;
import syrazo.taximetter.fragments.NavigationFragment;
import syrazo.taximetter.fragments.SettingsTabFragment;
import syrazo.taximetter.fragments.SplitPriceFragment;
import syrazo.taximetter.fragments.StopQueryFragment;
import syrazo.taximetter.fragments.aboutFragment;
import syrazo.taximetter.fragments.loginFragment;
import syrazo.taximetter.fragments.odoQueryFragment;
import syrazo.taximetter.fragments.pointDataFragment;
import syrazo.taximetter.fragments.trafficFragment;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.osmdroid.events.MapListener;
import users.models.Users;

public class AjokkiMainActivity extends AppCompatActivity
        implements  NavigationView.OnNavigationItemSelectedListener, HistoryFragment.OnHistoryView,
        MapListener, SettingsTabFragment.OnSettingsView,aboutFragment.OnAboutView, trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment, FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView, loginFragment.OnAboutView,NavigationFragment.OnNaviView,pointDataFragment.OnPointDataView,
        KMLDelegate,KMLAnimalDelegate,odoQueryFragment.OnOdoQueryView, RestPost.AsyncPost,AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost, GetRequests.AsyncPost,AcountState.AsyncPost, ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO, WorkTime.MainCallBack, SplitPriceFragment.OnFragmentInteractionListener,
        TrackerService.TrackerListener, AcceptedRequestFragment.OnAcceptView {
    public ReceipeMode ORGINAL_RECEIPE;
    public boolean R_INITIAL;
    public String infoStr_SUMUP;
    private String  mStartDate;
    public double  fullpriceFinal;
    public long  lastTransactionDbID;
    private Dialog  receipeDialog;
    public double  tipValue;
    public double  aleValue;
    public double  discount;
    public ReceipeMode PRINT_RECEIPT;
    public boolean  mZeroRun;
    public int  mActiveRateOrder;
    private static Context context;
    public String  finalInfoString = "";
    public int missingidqueyr=0;
    public static AppSettings mSettings;
    public String selected_payment_type;
    String SUMUID,SUMUPMERCHANTID;

    /**
     * Builds and shows the receipt dialog for the last finished trip, wiring its payment, save,
     * share and print buttons. The views are looked up on receipeDialog before the creation branch
     * further down, so the dialog must already exist when this is called.
     */
    @Override
    public void showReceipe(boolean idonothing, boolean resetUI)
    {
        Typeface rfont = ResourcesCompat.getFont(this,R.font.rfont);
        TextView payed = receipeDialog.findViewById(R.id.payed);
        payed.setTypeface(rfont);
        TextView t = receipeDialog.findViewById(R.id.receipetxt);
        t.setTypeface(rfont);
        TextView c = receipeDialog.findViewById(R.id.taxino);
        c.setTypeface(rfont);
        TextView rid = receipeDialog.findViewById(R.id.registernum);
        rid.setTypeface(rfont);
        TextView rn = receipeDialog.findViewById(R.id.receipenum);
        rn.setTypeface(rfont);
        TextView st = receipeDialog.findViewById(R.id.summa);
        st.setTypeface(rfont);
        TextView ft = receipeDialog.findViewById(R.id.footer);
        ft.setTypeface(rfont);
        TextView extra = receipeDialog.findViewById(R.id.receipetxtxx);
        extra.setTypeface(rfont);
        TextView d = receipeDialog.findViewById(R.id.depaturedate);
        d.setTypeface(rfont);
        TextView dri = receipeDialog.findViewById(R.id.driver);
        dri.setTypeface(rfont);
        TextView headersum = receipeDialog.findViewById(R.id.textView31);
        headersum.setTypeface(rfont);
        TextView reci = receipeDialog.findViewById(R.id.receipetxt11);
        reci.setTypeface(rfont);
        TextView reci2 = receipeDialog.findViewById(R.id.receipetxt2);
        reci2.setTypeface(rfont);
        TextView reci3 = receipeDialog.findViewById(R.id.receipetxt3);
        reci3.setTypeface(rfont);
        TextView reciextra = receipeDialog.findViewById(R.id.receipetxtxx);
        reciextra.setTypeface(rfont);


        AppCompatSpinner payment = receipeDialog.findViewById(R.id.pspinner);

        EditText tip = receipeDialog.findViewById(R.id.tipEdit);
        EditText ale = receipeDialog.findViewById(R.id.aleEdit);
        EditText vatcode = receipeDialog.findViewById(R.id.vatEdit);
        EditText infoStr = receipeDialog.findViewById(R.id.infoStringEdit);
        // Closes the history screen, including its own entry, when the receipt is opened from
        // there. A failure is only logged so the receipt still shows.
        if (resetUI)
        {

            try {
                Log.e("RECEIPE","CLOSE HISTORY");
                 getSupportFragmentManager().popBackStack ("HISTORY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
             } catch( Exception e) {
                 Log.e("RECEIPE",e.toString());
            }

        }
        // These resets run before the null check below, so the meter is zeroed and the discount
        // cleared even when no receipt can be shown.
        zerometter(true);
        mSettings.setDouble("summadiscount",0);



        // The receipt is rebuilt from TempData each time, and its all-inclusive total is replaced
        // by the stored "temp_fare".
        TempData TMP_RECEIPE = new TempData(getApplicationContext());
        ORGINAL_RECEIPE = TMP_RECEIPE.getReceipeObj();
        lastTransactionDbID = TMP_RECEIPE.getLongVal("tempdbid");
        if (ORGINAL_RECEIPE != null)
        {
            ORGINAL_RECEIPE.totalPriceIncludeAll = TMP_RECEIPE.getDoubleVal("temp_fare");
        }

        ReceipeMode rm = ORGINAL_RECEIPE;
        if (rm != null && rm.payment_code != null)
        SUMUID= rm.payment_code;
        else
        SUMUID = "-";
        if (rm != null && rm.merchant_code != null)
        SUMUPMERCHANTID = rm.merchant_code;
        else
        SUMUPMERCHANTID = "-";
        // The "paid" marker needs a payment code longer than 3 characters and a merchant code
        // longer than 5. The "-" placeholder fails both checks, so it hides the marker. The print
        // button below uses the same test.
        if (SUMUID != null && SUMUPMERCHANTID != null && SUMUID.length()>3 && SUMUPMERCHANTID.length()>5)
        {
            payed.setVisibility(View.VISIBLE);
        }
        else
            {
                payed.setVisibility(View.GONE);
            }
        double distanceDiscount = 0.0;
        if (ORGINAL_RECEIPE != null)
        {
            distanceDiscount = ORGINAL_RECEIPE.distanceDiscount;
        }
        // For example, a discount of 10 gives the header text followed by "10.0%".
        if (distanceDiscount >0)
        {
            ORGINAL_RECEIPE.distanceDiscountText = getString(R.string.distanceDiscountHeader)+" "+distanceDiscount+"%";
        }

        tipValue = 0.0;
        aleValue = 0.0;
        if (ORGINAL_RECEIPE == null)
        {
            Log.e("TAXI","DONT SHOW RECEIPE!");

            GenUtils.showToast(getString(R.string.lasttripnok),this);
            return;
        }



        // A dialog already on screen is left as it is, so its listeners and texts are not set up
        // twice.
        if ((receipeDialog != null) && (receipeDialog.isShowing()))
        {
            return;
        }

        // The dialog is created once and reused. It cannot be cancelled by back or by an outside
        // tap, so only its own buttons close it.
        if (receipeDialog == null)
                {
                    receipeDialog = new Dialog(this);
                    receipeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    receipeDialog.setContentView(R.layout.receipt_layout);
                    receipeDialog.setCancelable(false);
                    receipeDialog.setCanceledOnTouchOutside(false);
                    this.setFinishOnTouchOutside(false);
                }



        if ((mStartDate == null) || (mStartDate.length()<1))
        {
            Date currentTime = new Date();
            DateFormat df = DateFormat.getDateTimeInstance();
            mStartDate = df.format(currentTime);
        }
        double activerate = mSettings.getDouble("activerate");
        String tariff_name =  getString(R.string.tarif_1);
        // Only orders 1 to 4 have a name; any other value keeps tarif_1.
        if (mActiveRateOrder ==1)
        {

            tariff_name = getString(R.string.tarif_1);
        } else
        if (mActiveRateOrder ==2)
        {

            tariff_name = getString(R.string.tarif_2);
        } else
        if (mActiveRateOrder ==3)
        {

            tariff_name = getString(R.string.tarif_3);
        } else
            if (mActiveRateOrder ==4)
            {
                tariff_name = getString(R.string.tarif_4);
            }


        final String disunit = mSettings.isMetric() ? "km" : "mi";

        helpperUtils.roundOff(ORGINAL_RECEIPE.getTotalPrice() );

        double tprice = ORGINAL_RECEIPE.getTotalPrice();
        // Airport trips use "airportmin" as the minimum fare, other trips use "minfare". Both
        // default to 0.
        double lowfistfee = ORGINAL_RECEIPE.getAirPortMode() ? mSettings.getDoubleDef("airportmin", 0):
                 mSettings.getDoubleDef("minfare", 0);

        PRINT_RECEIPT = new ReceipeMode();


        // the minimum fare is applied only when "layover" is off
        boolean minifee_active = mSettings.getBooleanDefTrue("layover");
        // Example: a 7.40 fare with a minfare of 9.00 becomes 9.00. Zero-fee and fixed-price trips
        // keep their own price.
        if (tprice <= lowfistfee && !minifee_active)
            {
                if (!ORGINAL_RECEIPE.ZeroFee&&!ORGINAL_RECEIPE.getFixedPrice())
                {
                    tprice = lowfistfee;
                }
            }

        fullpriceFinal = tprice;

            // The adjusted price is written back so the receipt text, the VAT share and the
            // payment amount below all use it.
            ORGINAL_RECEIPE.setTotalPrice(fullpriceFinal);
            // Because this is cleared here, the minimum-fee line further down is added whenever a
            // minimum fare above 0 is set.
            this.mZeroRun=false;



        String mC = mSettings.getDbDefStr("taxicurrency","EUR");


        if (receipeDialog != null)
        {
            // payment type codes shown in the spinner
            final LinkedHashMap<String, String> mapData = new LinkedHashMap<>();
            // Insertion order is the spinner order: 00, 02, 01, 03, 98, 99.
            mapData.put("00", getString(R.string.cash_payment));
            mapData.put("02", getString(R.string.credict_payment));
            mapData.put("01", getString(R.string.debit_payment));
            mapData.put("03", getString(R.string.benefit_payment));
            mapData.put("98", getString(R.string.invoice_payment));
            mapData.put("99", getString(R.string.else_payment));
            LinkedHashMapAdapter<String> adapter =new LinkedHashMapAdapter<>(this,
                    android.R.layout.simple_spinner_item,mapData);
            adapter. setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            payment.setAdapter(adapter);
            // Position 5 is the last entry, key "99".
            payment.setSelection(5);
            payment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // Maps the spinner position back to its key by walking the keys in insertion
                    // order.
                    int index = 0;
                    for (Object plain : mapData.keySet()){
                        if(position == index){

                            String key = plain.toString();
                            selected_payment_type = key;

                            break;
                        }
                        index++;

                }
            }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }


        String t2 = mSettings.getDbString("taxicoinfo",false);
        String t1 = mSettings.getDbDefStr("taxiid","00000");
        t.setText(t2);
        c.setText(t1);
        String driver = new Users(getApplicationContext()).userFullName(mSettings.getDbDefStr("taxidriver","00000"));
        dri.setText(driver);

        String rn14;
        // An existing receipt number is kept. Otherwise a new one is made from "N" and the current
        // epoch milliseconds. Either way it is stored under "tempreceipe".
        if (ORGINAL_RECEIPE.getReceipeNum().length()>0)
        {
            rn14 = ORGINAL_RECEIPE.getReceipeNum();
            TMP_RECEIPE.setStringVal("tempreceipe", ORGINAL_RECEIPE.getReceipeNum());
            rn.setText(ORGINAL_RECEIPE.getReceipeNum());
        }
        else {
            long nRupiah = System.currentTimeMillis();
            String num ="N"+nRupiah ;
            TMP_RECEIPE.setStringVal("tempreceipe", num);
            rn.setText(num);
            ORGINAL_RECEIPE.setReceipeNum(num);
        }
        // Watchers attached on earlier calls stay on the reused dialog. This flag stops the
        // discount and tip watchers from recalculating while the stored values are written back.
        R_INITIAL=true;

        double alevalue =  ORGINAL_RECEIPE.alevalue;
        if (alevalue > 0.0) {
            aleValue = alevalue;
            ale.setText(String.valueOf(alevalue));
        }
        else if (!(mSettings.getDoubleDef("summadiscount",  0) > 0))
        {
            ale.setText("0.0");
        }

        double tipvalue = ORGINAL_RECEIPE.tipvalue;
        if (tipvalue >0.0){
           tipValue = tipvalue;

            tip.setText(String.valueOf(tipvalue));
        }
        else  {
            tip.setText("0.0");
        }

        R_INITIAL=false;


        String t3 = ORGINAL_RECEIPE.extrainfo;
        final EditText extrainformaton;


        extrainformaton =infoStr;


        if (t3 != null )
        {
            extrainformaton.setText(t3);

            PRINT_RECEIPT.extrainfo = ORGINAL_RECEIPE.extrainfo;

        }

        // Keeps the extra info on both receipt objects in step with the field. PRINT_RECEIPT is
        // read when the text changes, so the listener updates the object assigned further down.
        extrainformaton.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    ORGINAL_RECEIPE.extrainfo =extrainformaton.getText().toString();
                    PRINT_RECEIPT.extrainfo = ORGINAL_RECEIPE.extrainfo;
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final TextView summary = st;
        final EditText discount_et = ale;
        final EditText tipet = tip;
        final EditText vat = vatcode;
        final TextView extratxt = extra;

        // Unlike the discount and tip watchers, this one is not gated by R_INITIAL. Setting the
        // VAT text below therefore triggers a recalculation.
        vat.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                triggerDiscount(summary,discount_et,vat,tipet,extratxt,ORGINAL_RECEIPE,disunit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final EditText discount_ev2 = ale;
        final EditText vat2 = vatcode;
        final EditText tip_2 = tip;

        ale.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!R_INITIAL)
                {
                    triggerDiscount(summary,discount_ev2,vat2,tip_2,extratxt,ORGINAL_RECEIPE,disunit);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final EditText discount_et2 = ale;
        final EditText vat3 = vatcode;
        final EditText tip3 = tip;

        tip.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!R_INITIAL)
                {
                    triggerDiscount(summary,discount_et2,vat3,tip3,extratxt,ORGINAL_RECEIPE,disunit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        double vatval = mSettings.getDoubleDef("taxivat", 10);
        // Runs after the watchers are attached, so this text change goes through triggerDiscount.
        vat.setText(String.valueOf(vatval));
        final String v = mSettings.getDbString("vechileid", false);

        rid.setText(v);
        String datestr = ORGINAL_RECEIPE.getStartDate()+" - "+ORGINAL_RECEIPE.getEndDate();
        d.setText(datestr);
        // Locale.US keeps a dot separator, e.g. 12.5 is shown as "12.50".
        st.setText(String.format(Locale.US, "%.2f",fullpriceFinal) );
            final Double mV2 = lowfistfee;
            String vatextra = generateReceipe(ORGINAL_RECEIPE, disunit, fullpriceFinal, vat, mV2, tip3, ale);
            // Replaces the PRINT_RECEIPT created earlier in this method.
            PRINT_RECEIPT = generatePrintReceipe(ORGINAL_RECEIPE, disunit, fullpriceFinal, lowfistfee, tipValue, aleValue);
            extratxt.setText(Html.fromHtml(vatextra, Html.FROM_HTML_MODE_COMPACT));
              // Builds a comma-separated trip summary that is later used as the card payment
              // title.
              infoStr_SUMUP =
                ORGINAL_RECEIPE.getStartDate()+" "+ORGINAL_RECEIPE.getStartAddr() + " - " +
                        ORGINAL_RECEIPE.getEndDate()+" "+ORGINAL_RECEIPE.getEndAddr() + ", ";

            // With the "0000" default the length test passes, so the driver is appended unless the
            // stored id is shorter than 2 characters.
            if (mSettings.getDbDefStr("taxidriver", "0000").length() >= 2) {
                infoStr_SUMUP += getString(R.string.driver) + ": " + driver + ", ";
            }
            if (mSettings.getDbString("vechileid", false).length() >= 2) {
                infoStr_SUMUP += getString(R.string.register_no) + ": " + mSettings.getDbString("vechileid", false) + ", ";
            }

            if (mSettings.getDbString("taxiid", false).length() >= 2) {
                infoStr_SUMUP += getString(R.string.taxi_no) + ": " + mSettings.getDbString("taxiid", false) + ", ";
            }
            boolean cutomdistancecostenabled = mSettings.getBooleanDefFalse("customdfeeenabed");
            double customdistancecost = mSettings.getDoubleDef("customfistancefee", 0);

            if (ORGINAL_RECEIPE.getMinuteMode() || ORGINAL_RECEIPE.getFixedPrice()) {
                if (ORGINAL_RECEIPE.getFixedPrice()) {
                    if (mSettings.isMetric()) {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ", ";
                    } else {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ", ";
                    }

                    if (fullpriceFinal > 0.0) {
                        infoStr_SUMUP += " " + getString(R.string.fixedheader) + ", ";
                    } else if (fullpriceFinal <= 0.0) {
                        infoStr_SUMUP += " " + getString(R.string.zerofee) + ", ";
                    }
                } else {
                    String time = helpperUtils.getTimeStr(ORGINAL_RECEIPE.getTotalTimeBassedFareSeconds());
                    // This price is formatted in the device locale, unlike the Locale.US figures
                    // around it.
                    infoStr_SUMUP += getString(R.string.time_priced) + "     " + time + "     " + String.format("%.1f", ORGINAL_RECEIPE.getTotalMinutePrice()) + ", ";
                    infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ", ";
                }
            } else {
                if (cutomdistancecostenabled) {
                    if (mSettings.isMetric()) {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + "  " + customdistancecost + mC + "/km, ";
                    } else {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + "  " + customdistancecost + mC + "/M, ";
                    }
                } else {
                    if (distanceDiscount > 0) {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + " " + getString(R.string.aleheader) + " " + distanceDiscount + "p,";
                    } else {
                        infoStr_SUMUP += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getTotalDistance()) + disunit + ",";
                    }
                }

            }
            // Fixed-price trips get no base-price line.
            if (!ORGINAL_RECEIPE.getFixedPrice())
            {
                if (ORGINAL_RECEIPE.getAirPortMode())
                {
                    double taxiairport_fee = mSettings.getDouble("taxiairport");
                    infoStr_SUMUP += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getStartFee())+" "+getString(R.string.include_airport_fee)+" "+taxiairport_fee+ ", ";
                }
                else
                {
                    infoStr_SUMUP += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", ORGINAL_RECEIPE.getStartFee()) + ", ";
                }
            }

            // distanceDiscountText and extra1 to extra8 must be non-null here. Only texts longer
            // than one character are appended.
            if (ORGINAL_RECEIPE.distanceDiscountText.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.distanceDiscountText + ", ";
            }

            if (ORGINAL_RECEIPE.extra1.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra1+", ";
            }
            if (ORGINAL_RECEIPE.extra2.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra2 + ", ";
            }
            if (ORGINAL_RECEIPE.extra3.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra3+ ", ";
            }
            if (ORGINAL_RECEIPE.extra4.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra4+ ", ";
            }
            if (ORGINAL_RECEIPE.extra5.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra5+ ", ";
            }
            if (ORGINAL_RECEIPE.extra6.length()>1) {
                infoStr_SUMUP +=  ORGINAL_RECEIPE.extra6+ ", ";
            }
            if (ORGINAL_RECEIPE.extra7.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra7+ ", ";
            }
            if (ORGINAL_RECEIPE.extra8.length()>1) {
                infoStr_SUMUP += ORGINAL_RECEIPE.extra8+ ", ";
            }


            String c3 = helpperUtils.getTimeStr(ORGINAL_RECEIPE.getTotalWaitingSec());

            infoStr_SUMUP += getString(R.string.taxi_wait_slow) + "        " + c3 + ", ";

            if ((lowfistfee > 0) && (!mZeroRun)) {
                infoStr_SUMUP += getString(R.string.minfeeheader) + "        " + lowfistfee + ", ";
            }
            // The try lets a null paymentDesc be skipped.
            try {
                if (ORGINAL_RECEIPE.paymentDesc.length() > 0) {
                    infoStr_SUMUP +=    ORGINAL_RECEIPE.paymentDesc+", ";
                }
            } catch (Exception e) {

            }

            finalInfoString = infoStr_SUMUP;
            // Locale.US output keeps a dot, so Float.valueOf below can parse it.
            final String finPrice = String.format(Locale.US, "%.2f",fullpriceFinal);
            finPrice.replace(",",".");




        AppCompatButton cancel_but = receipeDialog.findViewById(R.id.BDescDialogClose);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receipeDialog.cancel();
            }
        });

        AppCompatButton save_but = receipeDialog.findViewById(R.id.BSaveReceipt);
        // Posts the "saved" status with the price, or with 0 if parsing fails, then stores the
        // transaction. selected_payment_type stays null until the spinner reports a selection.
        save_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    try {
                        postReceipe("saved",selected_payment_type,Float.valueOf(finPrice));
                    } catch (Exception ex) {
                        postReceipe("saved",selected_payment_type,Float.valueOf(0));
                    }

                    saveReceipe(lastTransactionDbID);
                receipeDialog.cancel();
            }
        });

        AppCompatButton discard_but = receipeDialog.findViewById(R.id.BDescDialogDisacrd);
        // Same steps as save, including saveReceipe. Only the posted status differs.
        discard_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    postReceipe("deleted",selected_payment_type,Float.valueOf(finPrice));
                } catch (Exception ex) {
                    postReceipe("deleted",selected_payment_type,Float.valueOf(0));
                }

                saveReceipe(lastTransactionDbID);
                receipeDialog.cancel();
            }
        });

        AppCompatButton sms_but = receipeDialog.findViewById(R.id.smsbut);
        // The white background is set only while the layout is drawn to a bitmap, and the normal
        // background is restored after. The image is shared through FileProvider, so each app able
        // to handle the intent is granted access to the URI. The authority string must match the
        // provider declared for the app.
        sms_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    LinearLayout l = receipeDialog.findViewById(R.id.receiptlayout);
                    l.setBackground(getDrawable(R.drawable.white_box));
                    final Bitmap b = getBitmapFromView(l);
                    File ipn = GenUtils.savebitmap(b, ORGINAL_RECEIPE.getReceipeNum(), getApplicationContext());
                    final Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("image/*");
                    l.setBackground(getDrawable(R.drawable.receipe_bg));
                    try{
                        it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                "com.syrazo.trippilite.provider", ipn);
                        Log.e("FILEURL",uri.toString());
                        List<ResolveInfo> resInfoList =
                                getApplicationContext().getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.taxireceipe));
                        it.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(it, getString(R.string.sendxls)));
                    }
                    catch( Exception e)
                    {
                        GenUtils.showToast("Oops! unable to do this request!",getApplicationContext());
                    }

            }
        });


        // Stores the receipt with its number and extra info, so the next load sees the same
        // receipt number.
        TMP_RECEIPE.setReceipeObj(ORGINAL_RECEIPE);
        boolean sumup = mSettings.getBooleanDefTrue("showsumup");
        AppCompatButton Pay_btn = receipeDialog.findViewById(R.id.button_charge);
        if (!sumup)
            Pay_btn.setVisibility(View.GONE);
        else
            Pay_btn.setVisibility(View.VISIBLE);
        final String c4 = mC;
        Pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            final String currency = c4;
            // The summary is reset from infoStr_SUMUP on each tap, so repeated taps do not stack
            // VAT and tip lines.
            finalInfoString =infoStr_SUMUP;
            boolean installed = GenUtils.checkIsSumUpInstalled(getApplicationContext());
            if (installed) {
                try {
                    // Only logs the installed version. A missing package is printed and the
                    // payment still goes on.
                    PackageInfo pInfo = getPackageManager().getPackageInfo("com.kaching.merchant", 0);
                    String sumUpversion = pInfo.versionName;
                    fireBaselogs("SumUpV-"+sumUpversion,"SUMUP");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    // VAT lines are added only when the VAT field is not empty. The rate itself is
                    // read from "taxivat", not from the field.
                    if (!vatcode.getText().toString().equals("") && vatcode.getText().length() > 0) {
                        String vat = String.valueOf( mSettings.getDoubleDef("taxivat", 10));
                        double vat_percent = mSettings.getDoubleDef("taxivat", 10);
                        double addvat = 0;
                        if (vat_percent > 0) {
                            try {
                                // VAT share of the VAT-inclusive price
                                addvat = (fullpriceFinal * vat_percent) / (100 + vat_percent);
                                ORGINAL_RECEIPE.vat = vat_percent;
                                ORGINAL_RECEIPE.vatprice = helpperUtils.roundTwoDecimals(addvat);
                                TMP_RECEIPE.setReceipeObj(ORGINAL_RECEIPE);

                            } catch (Exception e) {
                                Log.e("TIP", "VAT:" + e.toString());
                            }
                        }

                        if (tipValue > 0.0) {
                            finalInfoString += getString(R.string.tip_value) + " " + tipValue  +currency+", ";
                        }
                        if (aleValue > 0.0) {
                            finalInfoString += getString(R.string.discount) + " " + aleValue  + ",";
                        }



                        if (addvat > 0.0) {
                            finalInfoString += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", addvat) + " " + currency + ",";
                        }
                        finalInfoString += getString(R.string.incvat) + " " + vat + ",";
                        finalInfoString+= ORGINAL_RECEIPE.extrainfo;

                    }

                    try {
                        // Collapses the padding runs of 4, 5 and 8 spaces. An 8-space run first
                        // becomes 4 spaces through the 5-space replace, then 1 space through the
                        // last replace.
                        finalInfoString = finalInfoString.replace("     "," ");
                        finalInfoString = finalInfoString.replace("        "," ");
                        finalInfoString = finalInfoString.replace("        "," ");
                        finalInfoString = finalInfoString.replace("    "," ");
                    } catch (Exception e) {
                    }
                     String commondesc = finalInfoString;

                    String packagename = getApplicationContext().getPackageName();
                    // The result callback scheme depends on which package this build runs as.
                    String scheme = "mycallbackscheme";
                    if (packagename.contentEquals("com.syrazo.trippi.ajokki"))
                        scheme = "ajokkicallbackscheme";
                    else if (packagename.contentEquals("com.syrazo.trippilite"))
                        scheme = "cabidicallbackscheme";
                    String merchant_id = mSettings.getDbDefStr("merchantid","");

                    // A merchant id of 4 characters or fewer uses the URL API. The warning shows
                    // while the counter is 0 to 2, and the counter wraps at 15. So after the first
                    // three taps, the warning comes back only once the counter resets.
                    if (merchant_id.length() <=4)
                        {
                            if(missingidqueyr<=2)
                                showGeneralPopUp("SumUp", getString(R.string.sumupidmissing));
                            missingidqueyr++;
                            if (missingidqueyr >=15)
                            missingidqueyr=0;
                            // A new foreign transaction id is made on every tap.
                            Intent sumup = new Intent(Intent.ACTION_VIEW, Uri.parse("sumupmerchant://pay/1.0?" +
                                    "affiliate-key=YOUR_SUMUP_AFFILIATE_KEY" +
                                    "&app-id="+packagename+
                                    "&total="+fullpriceFinal+
                                    "&amount="+fullpriceFinal+
                                    "&currency="+currency+
                                    "&title=Taxi : "+commondesc+
                                    "&receipt-mobilephone="+""+
                                    "&receipt-email="+""+
                                    "&foreign-tx-id="+ UUID.randomUUID().toString()+
                                    "&skip-screen-success="+"false"+
                                    "&callback="+scheme+"://result"));
                            startActivity(sumup);

                            }
                        else 
                            {
                                SumUpPayment.Builder smp=SumUpPayment.builder()
                                        .affiliateKey("YOUR_SUMUP_AFFILIATE_KEY")
                                        .total(new BigDecimal(fullpriceFinal))
                                        .currency(getSumUpCurrency(currency))
                                        .title("TAXI : "+commondesc);
                                smp.addAdditionalInfo("Price",String.format(Locale.US, "%.2f",fullpriceFinal));
                                smp.addAdditionalInfo("From",ORGINAL_RECEIPE.getStartAddr());
                                smp.addAdditionalInfo("To",ORGINAL_RECEIPE.getEndAddr());
                                smp.addAdditionalInfo(
                                        "Distance",String.format(Locale.US, "%.2f",ORGINAL_RECEIPE.getTotalDistance()));
                                smp.addAdditionalInfo(
                                        getString(R.string.driver), mSettings.getDbDefStr("taxidriver", "00000"));
                                smp.addAdditionalInfo(
                                        "VehicleID", mSettings.getDbString("vechileid", false));

                                    SumUpPayment  payment= smp.foreignTransactionId(UUID.randomUUID().toString())
                                        .build();
                                 // Both pay buttons use request code 4002, so their results arrive
                                 // at the same handler.
                                 SumUpAPI.checkout(AjokkiMainActivity.this, payment, 4002);
                        }




                    // The dialog is closed only when starting the payment did not throw.
                    receipeDialog.cancel();
                } catch (Exception e) {
                    fireBaselogs(e.toString(),"SUMUP");
                    GenUtils.showToast("Sorry, unable to open payment GUI!",getApplicationContext());
                }
            } else {
                showPopUpNote("SumUp",getString(R.string.sumup_require_login));
            }

            }
        });

        AppCompatButton sumuplogin_btn = receipeDialog.findViewById(R.id.sumuplogin);
        sumuplogin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton preparecart_btn = receipeDialog.findViewById(R.id.button_prepare_card_terminal);
        preparecart_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton Pay_btn2 = receipeDialog.findViewById(R.id.button_charge2);
        if (!sumup)
            Pay_btn2.setVisibility(View.GONE);
        else
            Pay_btn2.setVisibility(View.VISIBLE);
        Pay_btn2.setOnClickListener(new View.OnClickListener() {
            // Opens the payment app directly, or its store page when it is not installed. Unlike
            // the other pay button, this appends to finalInfoString without first resetting it.
            @Override
            public void onClick(View v) {
                String incvat = getString(R.string.incvat);
                try {
                    if (!vatcode.getText().toString().equals("") && vatcode.getText().length() > 0) {
                        String vat = String.valueOf( mSettings.getDoubleDef("taxivat", 10));
                        double vat_percent = mSettings.getDoubleDef("taxivat", 10);
                        double addvat = 0;
                        if (vat_percent > 0) {
                            try {
                                addvat = (fullpriceFinal * vat_percent) / (100 + vat_percent);
                                ORGINAL_RECEIPE.vat = vat_percent;
                                ORGINAL_RECEIPE.vatprice = helpperUtils.roundTwoDecimals(addvat);
                                TMP_RECEIPE.setReceipeObj(ORGINAL_RECEIPE);
                            } catch (Exception e) {
                            }
                        }

                        finalInfoString += incvat + " " + vat + "%,\n";
                        if (addvat > 0.0) {
                            finalInfoString += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", addvat)+ ",";
                            finalInfoString+= ORGINAL_RECEIPE.extrainfo;
                        }
                    }
                } catch (Exception e) {
                }

                // getLaunchIntentForPackage returns null when the package is not installed.
                Intent i=getPackageManager()
                        .getLaunchIntentForPackage("com.kaching.merchant");

                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(i, 4002);
                } else {
                    try {
                        final Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.setData(Uri.parse("market://details?id=com.kaching.merchant"));
                        startActivity(myIntent);
                    } catch (Exception e) {
                        GenUtils.showToast("Sorry, unable to open payment GUI!",getApplicationContext());
                        e.toString();
                        fireBaselogs(e.toString(),"SUMUP");
                    }

                }
                receipeDialog.cancel();


            }
        });


        AppCompatButton receipebut = receipeDialog.findViewById(R.id.printe_btn);
        receipebut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SUMUID != null && SUMUPMERCHANTID != null && SUMUID.length()>3 && SUMUPMERCHANTID.length()>5)
                {
                    Intent sumup = new Intent(AjokkiMainActivity.this, ReceiptActivity.class);
                    sumup.putExtra("merchantId",SUMUPMERCHANTID);
                    sumup.putExtra("receiptCode",SUMUID);
                    startActivity(sumup);
                }
                else
                {
                    GenUtils.showToast(getString(R.string.nosumupreceipt),getApplicationContext());
                }

            }
        });
        AppCompatButton starpass = receipeDialog.findViewById(R.id.starpass);
        // Hands printing to an app registered for the starpassprnt scheme. If none is registered,
        // startActivity throws.
        starpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("starpassprnt");
                builder.authority("v1");
                builder.path("/print/nopreview");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(builder.build());
                startActivity(intent);
            }
        });

        AppCompatButton izetle = receipeDialog.findViewById(R.id.izetle);
        // The button is shown only when the app is installed, but its listener is set either way.
        boolean izettleinstalled = GenUtils.checkIsIzettleInstalled(getApplicationContext());
        if (izettleinstalled) {
            izetle.setVisibility(View.VISIBLE);

        } else {
            izetle.setVisibility(View.GONE);
        }
        izetle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                izettleWaring(fullpriceFinal);
            }
        });




        // A failure to show the dialog is only logged.
        try {
            receipeDialog.show();
        } catch (Exception e) {
            Log.e("receipe", e.toString());
        }

    }

}
