/*
 * Sets up its parent activity at runtime through the AndroidAnnotations API. During onCreate it
 * reads the intent extras into inherited fields and gets the notification service. Each
 * setContentView call then fires onViewChanged, which looks up the layout's views, attaches click
 * handlers that call the parent's btn_* and show_article methods, and finally calls initActivity.
 * The parent's view fields therefore stay unset until onCreate sets the layout. The nested
 * IntentBuilder_ builds the launching intent, and each of its setters stores a value under the
 * same key constant that injectExtras_ reads back.
 */
package com.zenrano.daakaafm;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.Serializable;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActusDetailsActivity_
    extends ActusDetailsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each instance has its own notifier; onCreate makes it the current one while init_ runs, so
     * the registration made in init_ lands here and not on another screen's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The IntentBuilder_ setters and injectExtras_ both use these keys, so renaming one side
     * without the other silently drops that value.
     */
    public final static String PARTAGE_EXTRA = "partage";
    public final static String HEADER_TEXT_COLOR_EXTRA = "headerTextColor";
    public final static String RSS_CONTENU_EXTRA = "rssContenu";
    public final static String ITEM_EXTRA = "item";
    public final static String DATE_FORMATTED_EXTRA = "dateFormatted";
    public final static String HEADER_COLOR_EXTRA = "headerColor";
    public final static String HEADER_TEXT_EXTRA = "headerText";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is kept and put back after super.onCreate, so the global current
        // notifier is the same before and after this method.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the extras and notificationManager are already set
        // when the parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here goes through the overridden setContentView, so views are bound
        // and initActivity runs only after super.onCreate has returned.
        setContentView(R.layout.activity_actus_details);
    }

    private void init_(Bundle savedInstanceState) {
        // The static register call attaches this activity to whichever notifier is current, which
        // onCreate has just made onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        injectExtras_();
    }

    /**
     * Each setContentView overload calls the platform first and then fires the notifier, so
     * replacing the layout in any form rebinds every view field and runs initActivity again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Use the overload that matches the caller, so that startForResult returns the result to that
     * fragment or context.
     */
    public static ActusDetailsActivity_ .IntentBuilder_ intent(Context context) {
        return new ActusDetailsActivity_ .IntentBuilder_(context);
    }

    public static ActusDetailsActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ActusDetailsActivity_ .IntentBuilder_(fragment);
    }

    public static ActusDetailsActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new ActusDetailsActivity_ .IntentBuilder_(fragmentSupport);
    }

    /**
     * Any lookup returns null when the current layout has no such id, and the cast then stores
     * null in the field.
     */
    public void onViewChanged(HasViews hasViews) {
        this.titre_header = ((TextView) hasViews.findViewById(R.id.titre_header));
        this.logo = ((ImageView) hasViews.findViewById(R.id.logo));
        this.logo_menu = ((ImageView) hasViews.findViewById(R.id.logo_menu));
        this.right_view = ((FrameLayout) hasViews.findViewById(R.id.right_view));
        this.nomflux = ((TextView) hasViews.findViewById(R.id.nomflux));
        this.left_view = ((FrameLayout) hasViews.findViewById(R.id.left_view));
        this.header_bg = ((LinearLayout) hasViews.findViewById(R.id.header_bg));
        this.header_container = ((FrameLayout) hasViews.findViewById(R.id.header_container));
        this.btn_retour = ((ImageButton) hasViews.findViewById(R.id.btn_retour));
        this.content_frame = ((FrameLayout) hasViews.findViewById(R.id.content_frame));
        this.background_image_flux = ((RelativeLayout) hasViews.findViewById(R.id.background_image_flux));
        this.btn_slidingmenu = ((ImageButton) hasViews.findViewById(R.id.btn_slidingmenu));
        this.flux_liste = ((ListView) hasViews.findViewById(R.id.flux_liste));
        this.background_image_menu = ((RelativeLayout) hasViews.findViewById(R.id.background_image_menu));
        this.menu_liste = ((ListView) hasViews.findViewById(R.id.menu_liste));
        this.drawer_layout = ((DrawerLayout) hasViews.findViewById(R.id.drawer_layout));
        this.titleArticle = ((TextView) hasViews.findViewById(R.id.titleArticle));
        this.photo = ((ImageView) hasViews.findViewById(R.id.photo));
        this.date_auteur = ((TextView) hasViews.findViewById(R.id.date_auteur));
        this.show_article = ((Button) hasViews.findViewById(R.id.show_article));
        this.run_time = ((TextView) hasViews.findViewById(R.id.run_time));
        this.textArticle = ((LinearLayout) hasViews.findViewById(R.id.textArticle));
        this.media_seekbar = ((SeekBar) hasViews.findViewById(R.id.media_seekbar));
        this.player_podcast = ((LinearLayout) hasViews.findViewById(R.id.player_podcast));
        this.content = ((WebView) hasViews.findViewById(R.id.content));
        this.image_layout = ((RelativeLayout) hasViews.findViewById(R.id.image_layout));
        this.header_full = ((FrameLayout) hasViews.findViewById(R.id.header_full));
        this.play = ((ImageView) hasViews.findViewById(R.id.play));
        this.total_time = ((TextView) hasViews.findViewById(R.id.total_time));
        this.pause = ((ImageView) hasViews.findViewById(R.id.pause));
        this.video = ((JCVideoPlayerStandard) hasViews.findViewById(R.id.video));
        // Views with no field of their own are looked up locally, and a listener is attached only
        // if the view exists, so a layout without this button still works.
        View view_btn_flux_mini = hasViews.findViewById(R.id.btn_flux_mini);
        if (view_btn_flux_mini!= null) {
            view_btn_flux_mini.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    ActusDetailsActivity_.this.btn_flux_mini();
                }

            }
            );
        }
        View view_btn_menu = hasViews.findViewById(R.id.btn_menu);
        if (view_btn_menu!= null) {
            view_btn_menu.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    ActusDetailsActivity_.this.btn_menu();
                }

            }
            );
        }
        View view_btn_flux = hasViews.findViewById(R.id.btn_flux);
        if (view_btn_flux!= null) {
            view_btn_flux.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    ActusDetailsActivity_.this.btn_flux();
                }

            }
            );
        }
        // A listener is set only when the layout contains this button.
        if (this.btn_retour!= null) {
            this.btn_retour.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    ActusDetailsActivity_.this.btn_retour();
                }

            }
            );
            this.btn_retour.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    ActusDetailsActivity_.this.btn_retour();
                }

            }
            );
        }
        if (this.show_article!= null) {
            this.show_article.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    ActusDetailsActivity_.this.show_article();
                }

            }
            );
        }
        // initActivity runs last, after every field and listener has been assigned, whether each
        // lookup found its view or returned null.
        initActivity();
    }

    /**
     * Each extra is copied only if its key is present, so a missing extra leaves the inherited
     * field with its earlier value instead of nulling it. A null Bundle leaves every field
     * untouched.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(RSS_CONTENU_EXTRA)) {
                rssContenu = ((String) extras_.getString(RSS_CONTENU_EXTRA));
            }
            if (extras_.containsKey(PARTAGE_EXTRA)) {
                partage = ((String) extras_.getString(PARTAGE_EXTRA));
            }
            if (extras_.containsKey(HEADER_TEXT_COLOR_EXTRA)) {
                headerTextColor = ((String) extras_.getString(HEADER_TEXT_COLOR_EXTRA));
            }
            if (extras_.containsKey(ITEM_EXTRA)) {
                // item arrives as a Serializable and is cast back to Map<String, Object> without a
                // check; item() in the builder stores it under the same key.
                item = ((Map<String, Object> ) extras_.getSerializable(ITEM_EXTRA));
            }
            if (extras_.containsKey(DATE_FORMATTED_EXTRA)) {
                dateFormatted = ((String) extras_.getString(DATE_FORMATTED_EXTRA));
            }
            if (extras_.containsKey(HEADER_COLOR_EXTRA)) {
                headerColor = ((String) extras_.getString(HEADER_COLOR_EXTRA));
            }
            if (extras_.containsKey(HEADER_TEXT_EXTRA)) {
                headerText = ((String) extras_.getString(HEADER_TEXT_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replacement intent has its extras read again with the same keep-if-absent rule, but
        // onViewChanged and initActivity are not run again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Fluent builder on ActivityIntentBuilder with the target fixed to this activity; each setter
     * returns the builder, so calls can be chained before start or startForResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActusDetailsActivity_ .IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ActusDetailsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), ActusDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ActusDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Each constructor sets at most one fragment field. A support fragment is checked
            // first, then a platform fragment, and with neither the builder's own context starts
            // the activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode);
                } else {
                    super.startForResult(requestCode);
                }
            }
        }

        public ActusDetailsActivity_ .IntentBuilder_ rssContenu(String rssContenu) {
            return super.extra(RSS_CONTENU_EXTRA, rssContenu);
        }

        public ActusDetailsActivity_ .IntentBuilder_ partage(String partage) {
            return super.extra(PARTAGE_EXTRA, partage);
        }

        public ActusDetailsActivity_ .IntentBuilder_ headerTextColor(String headerTextColor) {
            return super.extra(HEADER_TEXT_COLOR_EXTRA, headerTextColor);
        }

        public ActusDetailsActivity_ .IntentBuilder_ item(Map<String, Object> item) {
            // The cast throws ClassCastException if the map implementation is not Serializable;
            // injectExtras_ reverses it.
            return super.extra(ITEM_EXTRA, ((Serializable) item));
        }

        public ActusDetailsActivity_ .IntentBuilder_ dateFormatted(String dateFormatted) {
            return super.extra(DATE_FORMATTED_EXTRA, dateFormatted);
        }

        public ActusDetailsActivity_ .IntentBuilder_ headerColor(String headerColor) {
            return super.extra(HEADER_COLOR_EXTRA, headerColor);
        }

        public ActusDetailsActivity_ .IntentBuilder_ headerText(String headerText) {
            return super.extra(HEADER_TEXT_EXTRA, headerText);
        }

    }

}
