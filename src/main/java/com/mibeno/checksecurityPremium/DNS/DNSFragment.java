/*
 * Screen where the user types a hostname or IP address, starts a DNSAsync lookup and sees its
 * results, with autocompletion drawn from a stored history. onActivityCreated binds the views,
 * loads and sorts the history file into the list behind the autocomplete adapter, and wires up the
 * help toggle, the text watcher and the start button. Each start reloads the history so the task
 * gets the current array and count, then runs the lookup and hides the keyboard. Views, the typed
 * text and testRotate are static, so after the fragment is rebuilt, for example on rotation, the
 * last results are read back from DNSAsync's static fields.
 */
package com.mibeno.checksecurityPremium.DNS;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.HistoryWebIP;
import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;

public class DNSFragment extends Fragment
{

    /**
     * Static so the views and query text carry over when the fragment is recreated.
     */
    private static AutoCompleteTextView dns_edt ;
    private static ImageButton dns_start,help;
    private String help_dns;
    private static TextView txt_help,dns_txt,dns_txt1,dns_txt2,txt_whois;
    private static ScrollView svhelp,svwhois;
    /**
     * Set to 1 once a lookup has started; tells onActivityCreated to redisplay the previous
     * results.
     */
    private static int testRotate=0;
    static View view;
	/**
	 * Kept in step with the edit box by the TextWatcher; the start button reads this, not the
	 * view.
	 */
	private static String ip_host="";
	private static int MAXHIST;
	ArrayList<String> history = new ArrayList<String>();		// contains the ip addresses or dns names
	ArrayAdapter<String> adapter;
	HistoryWebIP hwi = new HistoryWebIP();		
	static int cnt_hist;		// number of entries in the list
	static String [] hist_list;			// contains the ip addresses history file
	Context context;

    private void initGlobalVariable()
	{
		GlobalData gld = new GlobalData();

		// Upper bound on history entries; it also sizes hist_list until initHistoryDictionnary
		// replaces the array.
		MAXHIST = gld.getMAXHIST();
		hist_list = new String[MAXHIST];
	}

    
    @Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onResume()
	{
		super.onResume(); 
	}

   
    public void onDestroy()
    {
        super.onDestroy();

    }
    
    @Override
    public void onLowMemory()
	{
		super.onLowMemory();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	 view = inflater.inflate(R.layout.dns, container, false);
       return view;
    }
    
    	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The application context is used for toasts, history file access and the input method
		// service.
		context = getActivity().getApplicationContext();

		initGlobalVariable();
		
    	initFindView();
    	
		getActivity().setTitle("DNS/Whois");
		
			// to obtain cnt_hist number of ip addresses or dns names in history file

        hwi.passContextHistory(context, 1);
        hwi.sortHistoryFile();
        initHistoryDictionnary();
		adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.select_dialog_item,history);	

        dns_edt.setThreshold(1);
        dns_edt.setAdapter(adapter);
        
        
        // One-element array so the anonymous listener can flip the flag: 0 means results are
        // shown, 1 means help is shown.
        final int ihelp[] = {0};
           
        help.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				if (ihelp[0] == 0)
				{
					ihelp[0] = 1;
					// Help takes the place of the result and WHOIS panes; the second press hides
					// help with GONE and brings them back.
					svhelp.setVisibility(View.VISIBLE);
					svwhois.setVisibility(View.INVISIBLE);
					dns_txt.setVisibility(View.INVISIBLE);
					dns_txt1.setVisibility(View.INVISIBLE);
					dns_txt2.setVisibility(View.INVISIBLE);
					helpInfo();
				}
				else
				{
					ihelp[0] = 0;
					svhelp.setVisibility(View.GONE);
					svwhois.setVisibility(View.VISIBLE);
					dns_txt.setVisibility(View.VISIBLE);
					dns_txt1.setVisibility(View.VISIBLE);
					dns_txt2.setVisibility(View.VISIBLE);
				}
			}
		});
        
        dns_edt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable e) {
				ip_host = e.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

        });

        dns_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// An empty query is refused before anything is reloaded or started.
				if (ip_host.length() == 0)
				{
					Toast.makeText(context, "Enter a hostname or an IP address", Toast.LENGTH_LONG).show();
					return;
				}

           		// Re-reading the file picks up entries written by earlier lookups, so the task
           		// gets the current hist_list and cnt_hist.
           		hwi.sortHistoryFile();
        		initHistoryDictionnary();
        		adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.select_dialog_item,history);
        		dns_edt.setThreshold(1);
                dns_edt.setAdapter(adapter);
                
                svwhois.setVisibility(View.VISIBLE);
                
                testRotate = 1;

                DNSAsync exec_dns = new DNSAsync();
                // Passes the same history list the adapter wraps, so a successful lookup appends
                // its query there too.
                exec_dns.passDNSInfo(context,dns_txt,dns_txt1,dns_txt2,txt_whois,hist_list,cnt_hist,history,hwi);
                	
                // From API 11 the executor form exists and lets the task run on the thread pool
                // instead of queuing behind other AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                	exec_dns.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ip_host);
                else
                	exec_dns.execute(ip_host);
                hideKeyboard(dns_edt);

			}
        });
        
        
        // After recreation, refill the views from the last run and put the query back in the box;
        // setText also sets ip_host again through the watcher.
        if(testRotate == 1)
        {
        	showInfo();
        	dns_edt.setText(ip_host);
        }

	}

    
    private void initHistoryDictionnary()	// read user history file.
	{
		
		hwi.passContextHistory(context, 1);
		
		hwi.initHistory();
		cnt_hist = hwi.getHistoryCount();
		if (cnt_hist >= MAXHIST)
		{
			Toast.makeText(context, "History list full. You can clear it in Settings.", Toast.LENGTH_LONG).show();
		}
		
		// history mirrors the first cnt_hist words; it is cleared first so reloading never
		// duplicates entries.
		hist_list = hwi.getHistoryWords();
		history.clear();
		for (int i = 0; i < cnt_hist; i++)
			history.add(i,hist_list[i]);
		
	}

	private void  helpInfo()
	{
		txt_help.setText(help_dns);
	}
	

	
	private void hideKeyboard(EditText mEditText)
	{
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
	
	private void showInfo()
	{
		// A fresh instance is enough because the getters read the static fields set by the last
		// lookup; each view is set only when its field is non-null.
		DNSAsync dns_async = new DNSAsync();

		String txt = dns_async.getDns();
		if (txt != null)
			dns_txt.setText(txt);
	
		String txt1 = dns_async.getDns1();
		if( txt1 != null)
			dns_txt1.setText(txt1);
	
		String txt2 = dns_async.getDns2();
		if( txt2 != null)
			dns_txt2.setText(txt2);

	
		txt = dns_async.getWhois();
		if (txt != null)
		{
			// The WHOIS pane is made visible only when there is a reply to show.
			svwhois.setVisibility(View.VISIBLE);
			txt_whois.setText(txt);
		}
		
		hideKeyboard(dns_edt);
	}

    private void initFindView()
    {
    	
    	   help_dns = "When typing in your browser www.example.com you are using DNS transparently to translate the logical name into an IP address that is understood by the internet nodes." +
    	    		"\n\nYou can also do reverse DNS request: "+
    	    		"if you type in an IP address, the system will attempt to locate a DNS record for that IP address.\n\n\nThe Domain Name System (DNS) is a hierarchical"
					+ " decentralized naming system for computers, services, or"
					+ " other resources connected to the Internet or a private network. It"
					+ " associates various information with domain names assigned to each"
					+ " of the participating entities. Most prominently, it translates"
					+ " more readily memorized domain names to the numerical IP addresses"
					+ " needed for locating and identifying computer services and devices"
					+ " with the underlying network protocols. By providing a worldwide,"
					+ " distributed directory service, the Domain Name System is an"
					+ " essential component of the functionality of the Internet, that has been in use since 1985.\nWikipedia source\n"
					+"Geographical information is provided by ipinfo.io";
    	
    	   // Views are looked up through the activity, so this only works once the inflated layout
    	   // is attached, as it is by onActivityCreated.
    	   svhelp = (ScrollView)getActivity().findViewById(R.id.dns_sv_help);
    	   svwhois = (ScrollView)getActivity().findViewById(R.id.dns_whois);
   	       dns_start = (ImageButton) getActivity().findViewById(R.id.dns_start);
   	       help = (ImageButton) getActivity(). findViewById(R.id.dns_help);
   	       txt_help = (TextView) getActivity(). findViewById(R.id.dns_help_text);
   	       dns_txt = (TextView)getActivity(). findViewById(R.id.dns_txt);
   	       dns_txt1 = (TextView)getActivity(). findViewById(R.id.dns_txt1);
   	       dns_txt2 = (TextView)getActivity(). findViewById(R.id.dns_txt2);
   	       txt_whois = (TextView)getActivity(). findViewById(R.id.dns_txt4);
           dns_edt = (AutoCompleteTextView) getActivity().findViewById(R.id.dns_edt);
    }
    
 
    
}
