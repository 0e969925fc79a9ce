package fema.musicannouncer.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.c.a.a.aa;
import com.c.a.a.ab;
import com.c.a.a.ac;
import com.c.a.a.ad;
import com.c.a.a.ae;
import com.c.a.a.af;
import com.c.a.a.ag;
import com.c.a.a.ah;
import com.c.a.a.ai;
import com.c.a.a.aj;
import com.c.a.a.ak;
import com.c.a.a.al;
import com.c.a.a.am;
import com.c.a.a.an;
import com.c.a.a.ao;
import com.c.a.a.ap;
import com.c.a.a.aq;
import com.c.a.a.ar;
import com.c.a.a.as;
import com.c.a.a.at;
import com.c.a.a.au;
import com.c.a.a.av;
import com.c.a.a.aw;
import com.c.a.a.ax;
import com.c.a.a.ay;
import com.c.a.a.az;
import com.c.a.a.ba;
import com.c.a.a.bb;
import com.c.a.a.bc;
import com.c.a.a.bd;
import com.c.a.a.be;
import com.c.a.a.bf;
import com.c.a.a.bg;
import com.c.a.a.bh;
import com.c.a.a.bi;
import com.c.a.a.bj;
import com.c.a.a.bk;
import com.c.a.a.bl;
import com.c.a.a.bm;
import com.c.a.a.bn;
import com.c.a.a.bo;
import com.c.a.a.bp;
import com.c.a.a.bq;
import com.c.a.a.br;
import com.c.a.a.e;
import com.c.a.a.f;
import com.c.a.a.g;
import com.c.a.a.h;
import com.c.a.a.i;
import com.c.a.a.j;
import com.c.a.a.k;
import com.c.a.a.l;
import com.c.a.a.m;
import com.c.a.a.n;
import com.c.a.a.o;
import com.c.a.a.p;
import com.c.a.a.q;
import com.c.a.a.r;
import com.c.a.a.s;
import com.c.a.a.t;
import com.c.a.a.u;
import com.c.a.a.v;
import com.c.a.a.w;
import com.c.a.a.x;
import com.c.a.a.y;
import com.c.a.a.z;
import com.syvorix.android.core.AsyncUtils;

import fema.musicannouncer.MyApplication;
import fema.musicannouncer.MyApplication.TtsListener;
import fema.musicannouncer.MyApplication.TtsState;
import fema.musicannouncer.database.AnnouncerDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds and caches a language detector from the language profiles of the locales enabled for the
 * text-to-speech engine.
 */
public class Announcer {
	public interface DetectorCallback {
		/**
		 * Called when the text-to-speech engine did not initialize, so no detector can be built.
		 */
		public void onUnavailable();
		public void onReady(com.a.a.a.b detector);
	}
	
	private com.a.a.a.b detector;
	private final Context context;
	
	public Announcer(Context context){
		this.context = context;
	}
	
	// Language profile classes for each upper-case language code
	private static final Map<String, Class<?>[]> LANGUAGE_PROFILES = new HashMap<String, Class<?>[]>(){{
		putProfiles("AF", com.c.a.a.a_2.class);
		putProfiles("AN", com.c.a.a.b.class);
		putProfiles("AR", com.c.a.a.c.class);
		putProfiles("AS", com.c.a.a.d.class);
		putProfiles("BE", e.class);
		putProfiles("BG", f.class);
		putProfiles("BN", g.class);
		putProfiles("BR", h.class);
		putProfiles("CA", i.class);
		putProfiles("CS", j.class);
		putProfiles("CY", k.class);
		putProfiles("DA", l.class);
		putProfiles("DE", m.class);
		putProfiles("EL", n.class);
		putProfiles("EN", o.class);
		putProfiles("ES", p.class);
		putProfiles("ET", q.class);
		putProfiles("EU", r.class);
		putProfiles("FA", s.class);
		putProfiles("FI", t.class);
		putProfiles("FR", u.class);
		putProfiles("GA", v.class);
		putProfiles("GL", w.class);
		putProfiles("GU", x.class);
		putProfiles("HE", y.class);
		putProfiles("HI", z.class);
		putProfiles("HR", aa.class);
		putProfiles("HT", ab.class);
		putProfiles("HU", ac.class);
		putProfiles("ID", ad.class);
		putProfiles("IS", ae.class);
		putProfiles("IT", af.class);
		putProfiles("JA", ag.class);
		putProfiles("KN", ah.class);
		putProfiles("KO", ai.class);
		putProfiles("LT", aj.class);
		putProfiles("LV", ak.class);
		putProfiles("MK", am.class);
		putProfiles("ML", an.class);
		putProfiles("MR", ao.class);
		putProfiles("MS", ap.class);
		putProfiles("MT", aq.class);
		putProfiles("NE", ar.class);
		putProfiles("NL", as.class);
		putProfiles("NO", at.class);
		putProfiles("OC", au.class);
		putProfiles("PA", av.class);
		putProfiles("PL", aw.class);
		putProfiles("PT", ax.class);
		putProfiles("RO", ay.class);
		putProfiles("RU", az.class);
		putProfiles("SK", ba.class);
		putProfiles("SL", bb.class);
		putProfiles("SO", bc.class);
		putProfiles("SQ", bd.class);
		putProfiles("SR", be.class);
		putProfiles("SV", bf.class);
		putProfiles("SW", bg.class);
		putProfiles("TA", bh.class);
		putProfiles("TE", bi.class);
		putProfiles("TH", bj.class);
		putProfiles("TL", bk.class);
		putProfiles("TR", bl.class);
		putProfiles("UK", bm.class);
		putProfiles("UR", bn.class);
		putProfiles("VI", bo.class);
		putProfiles("YI", bp.class);
		// Chinese maps to two profile classes, so every entry holds an array of classes.
		putProfiles("ZH", bq.class, br.class);
	}
		
		// Varargs helper so each language can register one or more profile classes in a single
		// call.
		public Class<?>[] putProfiles(String locale, Class<?>... profileClasses){
			return super.put(locale, profileClasses);
		}
	};
	
	/**
	 * @return the keys of the {@link #LANGUAGE_PROFILES} as a Set<String>.
	 */
	public Set<String> getSupportedLanguages(){
		// This is the live key set of the static map, not a copy.
		return LANGUAGE_PROFILES.keySet();
	}

	/**
	 * Replaces the cached detector; null makes the next getDetector build a new one.
	 */
	public void setDetector(com.a.a.a.b detector){
		this.detector = detector;
	}

	/**
	 * Reuses the cached detector if one exists. Otherwise it builds one asynchronously and reports
	 * through the callback. The callback may be null.
	 */
	public void getDetector(DetectorCallback callback){
		if(detector == null){
			loadDetector(callback);
		}else if(callback != null){
			callback.onReady(detector);
		}
	}
	
	/**
	 * Always builds a new detector and replaces the cached one once it is ready. It waits for the
	 * text-to-speech engine through an application listener.
	 */
	public void loadDetector(DetectorCallback callback){
		MyApplication app = (MyApplication) context.getApplicationContext();
		app.addTtsListener(new TtsListener() {
			
			/**
			 * Builds the detector from the language profiles of the locales enabled for the given TTS engine.
			 */
			private com.a.a.a.b buildDetector(TextToSpeech tts){
				Set<Locale> enabledLocales = AnnouncerDatabase.getInstance(context).getEnabledLocales(tts);
				List<com.a.a.a.a.a_2> profiles = new ArrayList<com.a.a.a.a.a_2>();
				for(Locale locale : enabledLocales){
					if(locale != null && locale.getLanguage() != null){
						// Upper-casing uses Locale.US so the result does not depend on the device
						// locale, for example Turkish dotted and dotless i. The language tag gives
						// the current codes (he, id, yi) where getLanguage may give the legacy
						// ones. Languages without an entry are skipped.
						Class<?>[] profileClasses = LANGUAGE_PROFILES.get(locale.toLanguageTag().split("-")[0].toUpperCase(Locale.US));
						if(profileClasses != null){
							for(Class<?> profileClass : profileClasses){
								if(profileClass != null){
									try{
										// A profile that fails to instantiate or convert is logged
										// and skipped, so the detector may end up built from fewer
										// profiles, or from none.
										com.a.a.a.a.a_2 profile = ((al) profileClass.newInstance()).a();
										Log.d("MusicAnnouncer", "Using language profile " + profile.a);
										profiles.add(profile);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				com.a.a.a.b det = new com.a.a.a.b(profiles);
				det.a(0L);
				return det;
			}
			
			private void onDetectorReady(DetectorCallback callback, com.a.a.a.b detector){
				Announcer.this.detector = detector;
				if(callback != null) callback.onReady(Announcer.this.detector);
			}

			@Override
			public void onTtsReady(TextToSpeech tts, TtsState state) {
				if(state == TtsState.INITIALIZED){
					// Building the detector runs off the calling thread. Only the finished
					// detector is stored and handed to the callback.
					AsyncUtils.runAsync(() -> this.buildDetector(tts), detector -> this.onDetectorReady(callback, detector));
				}else{
					// Any state other than INITIALIZED means no detector is built, and the
					// callback is told it is unavailable.
					if(callback != null) callback.onUnavailable();
				}
			}
		});
	}
}
