/*
 * Wraps one of several small jobs as a Kotlin Function0 so Kotlin code can call it as a lambda
 * with no arguments. kind picks the job, and argument is cast to the type that job needs. Jobs run
 * only for their effect return Unit.INSTANCE, while kind 1 and the default kind return a value.
 */
package app.display;

import android.app.Activity;
import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import media.AdPlaybackState;
import media.AdPlayer;

import share.ShareContext;

import util.ProviderAuthority;

import sts.freshmarket.MainActivity;

public final class ResultProducer implements Function0<Object> {
    public final int kind;
    public final Object argument;

    public ResultProducer(int type, Object param) {
        this.kind = type;
        this.argument = param;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object arg = argument;

        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) arg;
                // Posts MainActivityTask kind 1 so the onAdCompleted call is made on the UI
                // thread.
                activity.runOnUiThread(new MainActivityTask(activity, 1));
                return unit;
            }
            case 1: {
                channel.ChannelRequest request = (channel.ChannelRequest) arg;
                return new channel.ChannelResponse(request);
            }
            case 2: {
                AdPlaybackState state = (AdPlaybackState) arg;
                if (state.playing) {
                    AdPlayer player = state.player;
                    if (player != null) {
                        player.start();
                    }
                }
                return unit;
            }
            default: {
                ShareContext shareCtx = (ShareContext) arg;
                Activity activity = (Activity) shareCtx.activity;
                // Uses the activity as the context when one is set, and falls back to
                // shareCtx.context otherwise.
                Context context = activity != null ? activity : (Context) shareCtx.context;
                return ProviderAuthority.concat(context.getPackageName(), ".flutter.share_provider");
            }
        }
    }
}
