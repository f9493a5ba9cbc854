/*
 * Shows a list of games fetched from a remote service and opens the link for the game the user
 * taps. onCreate wires a RecyclerView adapter over a list it shares with the activity, then
 * loadGameList sends a request whose response handler stores the body and signals
 * loadGameListHandler. That handler either opens a URL from a single-object reply and finishes, or
 * appends each array element to the shared list and refreshes the adapter. A row tap goes from the
 * adapter's listener back to the activity, which sends a stat and calls clickGameItem, whose reply
 * body is opened as a URL. The static isRunning flag follows the resume and pause state.
 */
package com.qualarel.rx;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualarel.utils.PTHttpClient;
import com.qualarel.utils.PTResponseHandler;
import com.qualarel.utils.PTStat;
import com.qualarel.utils.PTStringEncoder;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RxMoreList extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance in the process: set in onCreate and onResume,
     * cleared in onPause.
     */
    public static boolean isRunning = false;

    /**
     * The adapter holds the same list object as mRecyclerViewItems, so rows added to that list
     * appear after notifyDataSetChanged without being passed again.
     */
    protected Cocos2dxMoreGameListAdapter mGameListAdapter;
    /**
     * Written by the response handler just before it sends an empty message, then read when
     * loadGameListHandler runs; the message itself carries no data.
     */
    private String mGameListJson;
    /**
     * Holds the JSONObject game entries; typed as Object, so the adapter casts each entry when it
     * binds it.
     */
    private List<Object> mRecyclerViewItems = new ArrayList<>();
    private RecyclerView recyclerView;

    public static final int FIRST_NATIVE_POS = 6;
    public static final int NATIVE_COUNT_DISTANCE = 12;

    public RxMoreList() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, string and id references in this file resolve against the imported
        // org.cocos2dx.lib.R, not com.qualarel.R.
        setContentView(R.layout.gamelist);
        getSupportActionBar().setTitle(R.string.more_games);

        // PTStat is set up here, before loadGameList reads its game id, locale, channel and other
        // values.
        PTStat.getInstance().init(this);
        isRunning = true;

        recyclerView = findViewById(R.id.recycler);
        mGameListAdapter = new Cocos2dxMoreGameListAdapter(this, mRecyclerViewItems);
        // The adapter reads this listener when a row is clicked, not when the row is bound.
        mGameListAdapter.setRxRecyclerItemListener(new RxRecyclerItemListener() {
            @Override
            public void onItemClicked(View v, Object item) {
                // Items that are not JSONObjects are ignored; if game_id or downloadUrl is
                // missing, the exception is logged and neither the stat nor the click request is
                // sent.
                if (item instanceof JSONObject) {
                    JSONObject jo = (JSONObject)item;
                    try {
                        String gameId = jo.getString("game_id");
                        String downloadUrl = jo.getString("downloadUrl");
                        PTStat.getInstance().sendStat(PTStat.action_download_more_games, gameId);
                        clickGameItem(downloadUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        recyclerView.setAdapter(mGameListAdapter);

        // The list stays empty until the reply arrives and loadGameListHandler fills it.
        loadGameList(PTStat.getInstance().getMGameId(), 0);
    }

    private void setUpAndLoadNativeExpressAds() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mRecyclerViewItems.size(); i++) {
                    mRecyclerViewItems.get(i);
                }
            }
        });
    }

    /**
     * Builds a body from the locale language, gameId, option and several PTStat values, each
     * preceded by a label string taken from PTStringEncoder; the request URL and the stat URL both
     * end with the same fileName.
     */
    private void loadGameList(String gameId, int option) {
        PTHttpClient httpClient = new PTHttpClient();
        String fileName = PTStringEncoder.getInstance().pop("42060b1d2b0a011121081d1d544b031c1d");
        String plainText = PTStringEncoder.getInstance().pop("0100000e5b")
                + PTStat.getInstance().getMOriginalLocale().getLanguage()
                + PTStringEncoder.getInstance().pop("4b0d0f1c08061b2b0a00030c390c1749")
                + gameId
                + PTStringEncoder.getInstance().pop("4b11011a5b")
                + option
                + PTStringEncoder.getInstance().pop("4b000a360f014e") + PTStat.getInstance().getMShowAd()
                + PTStringEncoder.getInstance().pop("4b020608080b161832080a54") + PTStat.getInstance().getMChannelId()
                + PTStringEncoder.getInstance().pop("4b170b1b150c1c1a50") + PTStat.getInstance().getMVersion()
                + PTStringEncoder.getInstance().pop("4b120b0a090b1727040f0d0c24101a18095c") + PTStat.getInstance().getSecondSinceBuild()
                + PTStringEncoder.getInstance().pop("4b15070403361a1a0e042800141607380c14000a0e58") + PTStat.getInstance().getMTimeSinceFirstLaunch();

        String url = PTStringEncoder.getInstance().pop("05151a195c4a5c15094f070c030c5d17024e2f0702171c1d09260f040328235b0c05") + fileName;
        String statUrl = PTStringEncoder.getInstance().pop("05151a195c4a5c031a1640081615000103050b1b01171c010305400a09085c3503051c060f01341500042339490417")
                + fileName;
        // The handler only stores the body and posts a message; parsing and view changes happen in
        // loadGameListHandler.
        httpClient.setResponseHandler(new PTResponseHandler() {
            @Override
            public void handle(String response) {
                mGameListJson = response;
                loadGameListHandler.sendEmptyMessage(0);
            }
        });

        String type = "game";
        httpClient.sendHttpRequest(url, plainText, statUrl, type);
    }

    // Parses the game list on the main thread so the views can be updated.
    private Handler loadGameListHandler = new Handler() {
        // Entries are appended without clearing the list, so a second reply would add its games
        // after those already shown.
        public void handleMessage(Message msg) {
            try {
                // Lower-casing makes the test accept any letter case: a body starting {"GameUrl":
                // passes, and substring(2, 9) then yields GameUrl, the seven characters after the
                // opening brace and quote.
                if (mGameListJson.toLowerCase().startsWith("{\"gameurl\":")) {
                    JSONObject jo = new JSONObject(mGameListJson);
                    // The key as the body writes it, in whatever letter case.
                    String clickUrl = jo.getString(mGameListJson.substring(2, 9));
                    // If no app can open clickUrl, the general catch below handles the exception
                    // and finish() is skipped.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(clickUrl));
                    startActivity(i);
                    finish();
                } else {
                    // Any other body must be a JSON array of objects; a non-array body or a
                    // non-object element throws, entries added before the failure stay in the
                    // list, and notifyDataSetChanged is not reached.
                    JSONArray ja = new JSONArray(mGameListJson);
                    for(int i = 0; i < ja.length(); i++){
                        JSONObject jo = ja.getJSONObject(i);
                        mRecyclerViewItems.add(jo);
                    }
                    mGameListAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The whole response body is used as the URL to open. Nothing is parsed or checked first; a
     * body that no app can open is dropped.
     */
    PTResponseHandler clickGameItemResponseHandler = new PTResponseHandler() {
        @Override
        public void handle(String response) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(response));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;
    }

    /**
     * Posts device and app details to the row's downloadUrl, and the reply goes to
     * clickGameItemResponseHandler; unlike loadGameList, this call passes no stat URL or type.
     */
    public void clickGameItem(String url) {
        PTHttpClient httpClient = new PTHttpClient();
        httpClient.setResponseHandler(clickGameItemResponseHandler);

        // Region appears twice in the body: first from the SIM country, then from PTStat's region
        // id.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryId = tm.getSimCountryIso();
        String gameId = PTStat.getInstance().getMGameId();
        String language = PTStat.getInstance().getMOriginalLocale().getLanguage();
        String installAppsString = PTStat.getInstance().getInstallAppsString(false);

        // Values are joined as they are into name=value pairs separated by &; adRecordString is
        // always sent empty.
        String plainText = "region=" + countryId
                + "&launch_game_id=" + gameId
                + "&lang=" + language
                + "&adRecordString="
                + "&ad_id=" + PTStat.getInstance().getMShowAd()
                + "&channel_id=" + PTStat.getInstance().getMChannelId()
                + "&version=" + PTStat.getInstance().getMVersion()
                + "&timeSinceFirstLaunch=" + PTStat.getInstance().getMTimeSinceFirstLaunch()
                + "&android_os=" + Build.VERSION.RELEASE
                + "&build_model=" + Build.MODEL
                + "&build_board=" + Build.BOARD
                + "&build_brand=" + Build.BRAND
                + "&build_CPU_abi=" + Build.CPU_ABI
                + "&build_device=" + Build.DEVICE
                + "&build_display=" + Build.DISPLAY
                + "&region=" + PTStat.getInstance().getMRegionId()
                + "&ias=" + installAppsString;

        httpClient.sendHttpRequest(url, plainText);
    }

    /**
     * Has one view type, and every item must be a JSONObject, because onBindViewHolder casts each
     * item without checking it.
     */
    public static class Cocos2dxMoreGameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int GAME_ITEM_VIEW_TYPE = 0;

        private RxRecyclerItemListener rxRecyclerItemListener;
        private Context mContext;
        private List<Object> items;

        public Cocos2dxMoreGameListAdapter(Context context, List<Object> items) {
            this.mContext = context;
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every row is inflated from gamelistitem, whatever viewType is.
            return new ViewHolder(
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gamelistitem, viewGroup, false));
        }

        public void setRxRecyclerItemListener(final RxRecyclerItemListener rxRecyclerItemListener) {
            this.rxRecyclerItemListener = rxRecyclerItemListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final JSONObject gameJO = (JSONObject) items.get(position);

            String gameId, gameNameShort, title, download, stars, packageName, desc, author, downloadUrl;

            // A missing key throws and stops binding at that point. The row is then emptied, so a
            // recycled holder shows and opens nothing of the game it showed before.
            try {
                gameId = gameJO.getString("game_id");
                gameNameShort = gameJO.getString("game_name_short");
                title = gameJO.getString("title");
                download = gameJO.getString("download");
                stars = gameJO.getString("stars");
                packageName = gameJO.getString("packageName");
                desc = gameJO.getString("desc");
                author = gameJO.getString("author");
                String releaseTime = gameJO.getString("release_time");
                // The icon URL is a base string, then /gameId_gameNameShort, then a fixed suffix;
                // for example, gameId 12 and short name abc give the base followed by /12_abc and
                // the suffix.
                String iconUrl = PTStringEncoder.getInstance().pop("05151a195c4a5c031a16400003001a5a0e0e41280801011b040529080b003e2442060f040316")
                        + "/"
                        + gameId
                        + "_"
                        + gameNameShort
                        + PTStringEncoder.getInstance().pop("42061c08160d1a171e3e1d1b054a1a17020f31010f1716074311000e");
                downloadUrl = gameJO.getString("downloadUrl");

                // Every field is set on each bind because holders are reused for other positions.
                viewHolder.recNew.setText("");
                viewHolder.recReleaseTime.setText(releaseTime);
                // A count of exactly "0" shows nothing; otherwise "1234567" shows as 1,234,567 DL,
                // with grouping separators from the default locale.
                if (download.compareTo("0") != 0) {
                    viewHolder.recDownload.setText(formatDownloadCount(download) + " DL");
                } else {
                    viewHolder.recDownload.setText("");
                }
                viewHolder.recTitle.setText(title);
                // stars must be integer text: "4.5" throws NumberFormatException, which the
                // JSONException catch below does not handle.
                viewHolder.recBar.setRating(Integer.parseInt(stars));
                // Clears the previous bitmap; Glide then shows image_loading until the icon
                // arrives.
                viewHolder.recIcon.setImageBitmap(null);

                GlideApp.with(mContext)
                        .load(iconUrl)
                        .placeholder(R.drawable.image_loading)
                        .into(viewHolder.recIcon);

                // A new listener is set on each bind and captures this position's gameJO, so a
                // reused holder opens its current game.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rxRecyclerItemListener != null) {
                            rxRecyclerItemListener.onItemClicked(v, gameJO);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                viewHolder.recTitle.setText("");
                viewHolder.recReleaseTime.setText("");
                viewHolder.recDownload.setText("");
                viewHolder.recBar.setRating(0);
                // Clearing through Glide also cancels any pending load into this view, so a late
                // icon from an earlier bind cannot appear.
                GlideApp.with(mContext).clear(viewHolder.recIcon);
                viewHolder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return GAME_ITEM_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Text that is not a number falls back to 0, so a count of "abc" is shown as 0 DL.
         */
        private String formatDownloadCount(String download) {
            int downloadsInt = 0;
            try {
                downloadsInt = Integer.parseInt(download);
            } catch (NumberFormatException e) {
            }
            return String.format("%,d", downloadsInt);
        }

        /**
         * The {@link ViewHolder} for the {@link JSONObject} objects in the
         * {@link RecyclerView}.
         */
        protected static class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView recIcon;
            public TextView recTitle;
            public TextView recNew;
            public TextView recReleaseTime;
            public RatingBar recBar;
            public TextView recDownload;

            public ViewHolder(View view) {
                super(view);

                // The views are looked up once per holder, so binding does not search the row's
                // view tree again.
                this.recIcon = view.findViewById(R.id.icon_gameitem);
                this.recTitle = view.findViewById(R.id.title_gameitem);
                this.recNew = view.findViewById(R.id.new_gameitem);
                this.recReleaseTime = view.findViewById(R.id.release_time_gameitem);
                this.recBar = view.findViewById(R.id.rating_rec);
                this.recDownload = view.findViewById(R.id.rec_download);

            }
        }
    }
}
