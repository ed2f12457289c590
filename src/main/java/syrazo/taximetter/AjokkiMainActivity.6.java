package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syrazo.trippilite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.sumup.merchant.api.SumUpPayment;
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
import syrazo.taximetter.services.TrackerService;
import syrazo.utils.GenUtils;
import syrazo.utils.helpperUtils;
import syrazo.worktime.WorkTime;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.osmdroid.events.MapListener;

public class AjokkiMainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        HistoryFragment.OnHistoryView,
        MapListener,
        SettingsTabFragment.OnSettingsView,
        aboutFragment.OnAboutView,
        trafficFragment.OnTrafficView,
        StopQueryFragment.OnStopQueryFragment,
       FuelSettings.OnFuelSettingsView,
        HudFragment.OnHudView,
        loginFragment.OnAboutView,
        NavigationFragment.OnNaviView,
        pointDataFragment.OnPointDataView,
        KMLDelegate,
        KMLAnimalDelegate,
        odoQueryFragment.OnOdoQueryView,
        RestPost.AsyncPost,
        AccountManagerCallback<Bundle>,
        AccountLogin.AsyncPost,
        GetRequests.AsyncPost,
        AcountState.AsyncPost,
        ExtraTarifSettings.OnExtraSettingsView,
        ShiftDialog.ShiftDialogIO,
        WorkTime.MainCallBack,
        SplitPriceFragment.OnFragmentInteractionListener,

        TrackerService.TrackerListener,
        AcceptedRequestFragment.OnAcceptView
         {

     public static AppSettings mSettings;
     /**
      * Read by both receipt builders for the extra info and distance discount, so it must be set
      * before either one runs.
      */
     public ReceipeMode ORGINAL_RECEIPE;
     private LocationManager mLocationManager;
     /**
      * When true, both receipt builders leave out the minimum fee, tip and discount lines.
      */
     public boolean mZeroRun=false;

    private ReceipeMode generatePrintReceipe(ReceipeMode original,String unittext,double totalprrice,double minfee,double tipvalue,double alevalue)
    {
        ReceipeMode mRet=new ReceipeMode();

        try {

            double kmprice=totalprrice;

            String priceLine = "";

            priceLine += "GETN NEW PRINT:" + kmprice +" "+minfee+" "+tipvalue+" "+alevalue;
            priceLine+="TOTAL:" + original.getTotalPrice();
            Gson gson = new Gson();
            String tmp = gson.toJson(original);
            // Copy made by a Gson round trip, so the setters below change only mRet and leave the
            // caller's original untouched. Only fields Gson serializes carry over.
            ReceipeMode clone = gson.fromJson(tmp, ReceipeMode.class);
            mRet=clone;
            mRet.setTotalPrice(kmprice);

            String kmline="";
            String line2="";
            double disc=original.distanceDiscount;

            // These two fields come from ORGINAL_RECEIPE, not from original. ORGINAL_RECEIPE must
            // be set before this runs, or the catch below fires.
            mRet.extrainfo=ORGINAL_RECEIPE.extrainfo;
            mRet.distanceDiscountText=ORGINAL_RECEIPE.distanceDiscountText;

            if(original.getMinuteMode()==false && original.getFixedPrice()==false)
            {
                if (disc<=0)
                    kmline += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext;
                else
                    kmline += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+" "+getString(R.string.aleheader)+" "+disc+"%";
            }
            else  {
                if(original.getFixedPrice()==false) {
                    String time_priced = helpperUtils.getTimeStr(original.getTotalTimeBassedFareSeconds());
                    kmline += getString(R.string.time_priced) + "     " + time_priced;
                    line2 += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext;
                } else {
                    kmline += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext;
                    // The distance text assigned just above is replaced, so a fixed-price print
                    // shows only the fixed header, or the zero-fee header when the price is zero
                    // or negative.
                    if(totalprrice>0)
                        kmline=" "+getString(R.string.fixedheader);
                    else
                    if(totalprrice<=0)
                        kmline=" "+getString(R.string.zerofee);
                }
            }


            mRet.setLine1(kmline);
            mRet.setLine2(line2);


            String baseprice="";
            String airportLine="";
            if(original.getFixedPrice()==false)
            {
                if(original.getAirPortMode())
                {
                    double tax=mSettings.getDouble("taxiairport");
                    baseprice+=getString(R.string.base_price_header) + " " + String.format(Locale.US,"%.2f", original.getStartFee());
                    airportLine+=getString(R.string.include_airport_fee)+" "+tax;
                    mRet.setLineAirport(airportLine);
                } else
                    baseprice+=getString(R.string.base_price_header) + " " + String.format(Locale.US,"%.2f", original.getStartFee());
            }
            mRet.setLinePrice(baseprice);

            // An extra prints only when its flag is on and its text is longer than one character.
            // Each extra must be non-null, since a null one throws here.
            if(original.extra1.length()>1 && original.E1Mode)
                mRet.extra1=original.extra1;
            if(original.extra2.length()>1 && original.E2Mode)
                mRet.extra2=original.extra2;
            if(original.extra3.length()>1 && original.E3Mode)
                mRet.extra3=original.extra3;
            if(original.extra4.length()>1 && original.E4Mode)
                mRet.extra4=original.extra4;
            if(original.extra5.length()>1 && original.E5Mode)
                mRet.extra5=original.extra5;
            if(original.extra6.length()>1 && original.E6Mode)
                mRet.extra6=original.extra6;
            if(original.extra7.length()>1 && original.E7Mode)
                mRet.extra7=original.extra7;
            if(original.extra8.length()>1 && original.E8Mode)
                mRet.extra8=original.extra8;



            String time_waiting=helpperUtils.getTimeStr(original.getTotalWaitingSec());
            String lineWait=getString(R.string.taxi_wait_slow) + "        " + time_waiting;
            mRet.setLineWait(lineWait);


            String line3 = "";
            // mZeroRun hides the minimum fee, tip and discount lines, whatever their values.
            if(minfee>0 && mZeroRun==false) {
                line3 += getString(R.string.minfeeheader) + "        " + minfee;
                mRet.setLine(line3);
            } else
                mRet.setLine("");

            String lineT = "";
            if(tipvalue>0 && mZeroRun==false){
                lineT += getString(R.string.tip_value) + "        " + tipvalue;
                mRet.setTipLine(lineT);
            } else
                mRet.setTipLine("");



            String lineA = "";
            if(alevalue>0 && mZeroRun==false){
                lineA +=  getString(R.string.discount)+ "        " + alevalue +"%";
                mRet.aleLine=lineA;
            } else
                mRet.aleLine="";



            // The catch lets a null paymentDesc pass without ending the receipt.
            try
            {
                if(original.paymentDesc.length()>0)
                    mRet.paymentDesc=original.paymentDesc;
            }catch (Exception ex){}
            String kmprice_str=String.format(Locale.US,"%.1f", kmprice);



            // Read twice: once as text for the printed rate, once as a number for the sum. Both
            // default to 10.0 when unset.
            String vat = String.valueOf(mSettings.getDoubleDef("taxivat",10.0));
            double taxdb=mSettings.getDoubleDef("taxivat",10.0);
            double vattotal = 0;


            if(taxdb>0) {
                // Extracts the VAT already included in a gross price: 110 at 10% gives 110 * 10 /
                // 110 = 10.00. A rate of 0 or less leaves vattotal at 0, so no VAT amount is
                // printed.
                vattotal = kmprice * taxdb / (100 + taxdb);

                try
                {
                    mRet.vat=taxdb;
                    mRet.vatprice=helpperUtils.roundTwoDecimals(vattotal);
                }catch (Exception ex){}

            };
            String linevat =getString(R.string.incvat)+" "+vat+"%"+"       ";
            if(vattotal>0)
                linevat+=getString(R.string.vats)+" "+String.format(Locale.US,"%.2f", vattotal);


            mRet.setLineVAT(linevat);


        }
        catch (Exception ex)
        {
            GenUtils.showToast("Sorry! Unable to create receipe!", AjokkiMainActivity.this);
        }



        return mRet;

    }

    /**
     * Builds the on-screen receipt as HTML joined with <br>. It writes the tip, discount and VAT
     * back into original, so the caller's object changes.
     */
    private String generateReceipe(ReceipeMode original,String unittext,double totalprrice,EditText minfeefact,Double marginFee,EditText tipText,EditText aleText)
    {
        String receipe="";
        boolean customprice=mSettings.getBooleanDefFalse("customdfeeenabed");
        double customfee=mSettings.getDoubleDef("customfistancefee",0);
        double kmprice=totalprrice;


        if(original.getMinuteMode()==false && original.getFixedPrice()==false)
        {
            String symbol=helpperUtils.getCurrencySym(mSettings.getDbDefStr("taxicurrency","EUR"));
            // With a custom distance fee, the per-unit price is shown, with the unit picked by
            // isMetric. Otherwise the discount from ORGINAL_RECEIPE is shown when above zero.
            if(customprice==true)
            {
                if(mSettings.isMetric()==true)
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"  "+customfee+symbol+"/km<br>";
                else
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"  "+customfee+symbol+"/M<br>";
            }
            else  {
                if(ORGINAL_RECEIPE.distanceDiscount>0)
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+" "+getString(R.string.aleheader)+" "+ORGINAL_RECEIPE.distanceDiscount+"%<br>";
                else
                    receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"<br>";
            }
        }
        else if (original.getFixedPrice()==true){
            receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"<br>";
            if(totalprrice>0)
                receipe+=" "+getString(R.string.fixedheader)+"<BR>";
            else
            if(totalprrice<=0)
                receipe+=" "+getString(R.string.zerofee)+"<BR>";
        } else  {
            String time_priced = helpperUtils.getTimeStr(original.getTotalTimeBassedFareSeconds());
            receipe += getString(R.string.time_priced) + "     " + time_priced+"     <br>";
            receipe += getString(R.string.his_dis) + "    " + String.format(Locale.US,"%.2f", original.getTotalDistance()) +""+unittext+"<br>";
        }


        if(original.getFixedPrice()==false)
        {
            if(original.getAirPortMode())
            {
                double tax=mSettings.getDouble("taxiairport");
                receipe+=getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", original.getStartFee()) +" <br>"+getString(R.string.include_airport_fee)+" "+tax+"<br>";
            } else
                receipe+=getString(R.string.base_price_header) + "        " + String.format(Locale.US,"%.2f", original.getStartFee()) +"<br>";



        }

        if(original.extra1.length()>1 && original.E1Mode)
            receipe+=original.extra1+" <br>";
        if(original.extra2.length()>1 && original.E2Mode)
            receipe+=original.extra2+" <br>";
        if(original.extra3.length()>1 && original.E3Mode)
            receipe+=original.extra3+" <br>";
        if(original.extra4.length()>1 && original.E4Mode)
            receipe+=original.extra4+" <br>";
        if(original.extra5.length()>1 && original.E5Mode)
            receipe+=original.extra5+" <br>";
        if(original.extra6.length()>1 && original.E6Mode)
            receipe+=original.extra6+" <br>";
        if(original.extra7.length()>1 && original.E7Mode)
            receipe+=original.extra7+" <br>";
        if(original.extra8.length()>1 && original.E8Mode)
            receipe+=original.extra8+" <br>";


        String time_waiting=helpperUtils.getTimeStr(original.getTotalWaitingSec());
        receipe+=getString(R.string.taxi_wait_slow) + "        " + time_waiting+"<br>";

        // marginFee is a boxed Double, so a null value throws here on unboxing.
        if(marginFee>0 && mZeroRun==false)
            receipe += getString(R.string.minfeeheader) + "        " + marginFee+"<br>";

        //Print payment description
        try
        {
            if(original.paymentDesc.length()>0)
                receipe+=original.paymentDesc+"<br>";
        }catch (Exception ex){}



        String kmprice_str=String.format(Locale.US,"%.1f", kmprice);


        double tipvalue=0;
        if(!tipText.getText().toString().equals("") && tipText.getText().length()>0)
        {
            // Empty input and a lone "." are skipped. Any other unparsable text counts as 0, and
            // only a positive tip is stored and printed.
            if(!tipText.getText().toString().equals("") && tipText.getText().length()>0 && !tipText.getText().toString().equals(".")) {
                try
                {
                    tipvalue=Double.parseDouble(tipText.getText().toString());
                }catch (Exception ex){tipvalue=0;}

            }
            if(tipvalue>0) {
                original.tipvalue=tipvalue;

                receipe += getString(R.string.tip_value) + " " + tipvalue + "<br>";
            }
        }
        double alevalue=0;
        if(!aleText.getText().toString().equals("") && aleText.getText().length()>0)
        {

            // Same parsing rules as the tip. The discount is a percentage of the total price: 50
            // at 10% prints 5.00.
            if(!aleText.getText().toString().equals("") && aleText.getText().length()>0 && !aleText.getText().toString().equals(".")) {

                try
                {
                    alevalue=Double.parseDouble(aleText.getText().toString());
                }catch (Exception ex)
                {
                    Log.e("RECEIPT",ex.toString());
                    alevalue=0;
                }
            }


            if(alevalue>0) {
                original.alevalue=alevalue;
                double dis=(kmprice/100)*alevalue;
                receipe += getString(R.string.discount)+ " " + alevalue+"% "+String.format(Locale.US,"%.2f", dis) +"<br>";
            }
        }

        // VAT lines appear only when the minimum-fee field has text. The sum itself uses the full
        // price, not the field's value.
        if(!minfeefact.getText().toString().equals("") && minfeefact.getText().length()>0)
        {
            String vat = String.valueOf(mSettings.getDoubleDef("taxivat",10.0));
            double taxdb=mSettings.getDoubleDef("taxivat",10.0);
            double vattotal = 0;
            if(taxdb>0) {
                // Same included-VAT formula as the print receipt: 110 at 10% gives 10.00.
                vattotal = kmprice * taxdb / (100 + taxdb);
                try
                {
                    original.vat=taxdb;
                    original.vatprice=helpperUtils.roundTwoDecimals(vattotal);
                }catch (Exception ex){}
            };
            receipe +=getString(R.string.incvat)+" "+vat+"% ";
            if(vattotal>0)
            receipe+=getString(R.string.vats)+" "+String.format(Locale.US,"%.2f", vattotal)+" ";
        }


        return receipe;
    }

    private static Context context;

    public static Context getAppContext() {
        return AjokkiMainActivity.context;
    }

    /**
     * The view must already be laid out, because createBitmap throws when width or height is 0.
     * The background is drawn first, or a white fill is used, so a view without a background does
     * not yield a transparent image.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }
    private Fragment getFragment(String str) {
        Fragment fragment = null;
        switch (str) {
           case "HISTORY":
                fragment = menuHistory();
                break;
            case "FUEL":
              fragment = openFuelSettingsTabFragment();
                break;
            case "LOGIN":
                fragment = LoginFragment();
                break;
            case "EXTRASET":
                fragment = openExtraTabFragment();
                break;
            case "NAVIGATE":
                fragment = NavigateFragment();
                break;
            case "HUD":
                fragment = openHud();
                break;
            case "SETTINGS":
                fragment = openSettingsTabFragment();
                // SETTINGS falls through into default, which returns the fragment just built. Any
                // key not listed returns null.
                default:
                return fragment;
        }

        return fragment;
    }


    /**
     * Looks only at enabled providers that match fine accuracy and skips those with no fix. It
     * keeps the fix with the smallest accuracy radius, and returns null when no provider has a
     * fix.
     */
    private Location getLastKnownLocation() {
        mLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        Location bestLocation = null;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        List<String> providers = mLocationManager.getProviders(criteria, true);

        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
    /**
     * Matching is exact and case-sensitive. Any code not listed falls back to EUR.
     */
    private SumUpPayment.Currency getSumUpCurrency(String currency)
    {
        if(currency.equals("EUR"))
            return SumUpPayment.Currency.EUR;
        if(currency.equals("USD"))
            return SumUpPayment.Currency.USD;
        if(currency.equals("BGN"))
            return SumUpPayment.Currency.BGN;
        if(currency.equals("CHF"))
            return SumUpPayment.Currency.CHF;
        if(currency.equals("CLP"))
            return SumUpPayment.Currency.CLP;
        if(currency.equals("CZK"))
            return SumUpPayment.Currency.CZK;
        if(currency.equals("DKK"))
            return SumUpPayment.Currency.DKK;
        if(currency.equals("GBP"))
            return SumUpPayment.Currency.GBP;
        if(currency.equals("HUF"))
            return SumUpPayment.Currency.HUF;
        if(currency.equals("NOK"))
            return SumUpPayment.Currency.NOK;
        if(currency.equals("PLN"))
            return SumUpPayment.Currency.PLN;
        if(currency.equals("RON"))
            return SumUpPayment.Currency.RON;
        if(currency.equals("SEK"))
            return SumUpPayment.Currency.SEK;


    return SumUpPayment.Currency.EUR;
    }

    /**
     * Looks up the SumUp receipt for idcode and always reports through postData, unless the
     * returned status is something other than SUCCESSFUL. In that case nothing is posted.
     */
    private void getSumUpReceipe(AppSettings mSettings, final String idcode, final ReceipeMode mode, final String recrec,final String ansnet)
    {
        try {

            String merchand_id=mSettings.getDbDefStr("merchantid","");
            // An empty merchant id skips the request, clears the SumUp codes and reports NOID.
            if(merchand_id.length()>0) {
                String url = "https://receipts-ng.sumup.com/v0.1/receipts/" + idcode + "?mid=" + merchand_id;
                Log.e("SumUP", url);

                JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    String kmp = response.toString();

                                    // Only a SUCCESSFUL transaction stores its codes and receipt
                                    // number on mode.
                                    String status = response.getJSONObject("transaction_data").getString("status");
                                    if (status.equals("SUCCESSFUL")) {
                                        String txt = response.getJSONObject("transaction_data").toString();
                                        String amount=response.getJSONObject("transaction_data").getString("amount");
                                        Float payamount=Float.valueOf(amount);
                                        String paytype = response.getJSONObject("transaction_data").getString("payment_type");
                                        String receipe_no = response.getJSONObject("transaction_data").getString("receipt_no");
                                        String merchant_ref = response.getJSONObject("transaction_data").getString("transaction_code");
                                        String transid = response.getJSONObject("transaction_data").getString("transaction_id");
                                        mode.setSumupCodes(idcode, transid, merchand_id);
                                        mode.setReceipeNum(receipe_no);
                                        // On success the receipt number goes in the last argument,
                                        // where every failure path passes ansnet instead.
                                        postData(paytype, response, mode, recrec,receipe_no);
                                    }


                                } catch (Exception e) {
                                    Log.e("RECEIPE", e.toString());
                                    postData("ERROR-1", new JSONObject(), mode, recrec,ansnet);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("RECEIPE", error.toString());
                        postData("CONNECT-ERROR", new JSONObject(), mode, recrec,ansnet);
                    }
                });

                // The request runs asynchronously on the shared queue, so postData is called later
                // from a listener, not before this method returns.
                QuerySingleton.getInstance(AjokkiMainActivity.this.getApplicationContext()).addToRequestQueue(getRequest);
                QuerySingleton.getInstance(AjokkiMainActivity.this.getApplicationContext()).getRequestQueue();
            }
            else {
                mode.setSumupCodes("","",merchand_id);
                postData("NOID", new JSONObject(), mode, recrec,ansnet);

            }
        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
            mode.setSumupCodes("","",mSettings.getDbDefStr("merchantid",""));
            postData("ERROR-2", new JSONObject(), mode, recrec,ansnet);
        }
    }




}
