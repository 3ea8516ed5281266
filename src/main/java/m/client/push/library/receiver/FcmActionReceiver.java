package m.client.push.library.receiver;

/**
 * The default receiver of {@code <package>.ACTION_GCM} when the manifest declares none: the
 * same handling as GcmActionReceiver, under the name PushUtils registers.
 */
public class FcmActionReceiver extends GcmActionReceiver {
}
