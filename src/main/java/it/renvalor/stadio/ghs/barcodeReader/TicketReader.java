/*
 * Gathers the app's ticket inputs behind one Callback: a hardware barcode-reader source chosen by
 * type, a camera scanner, and NFC card decoding. The camera is either embedded as a fragment in a
 * container view or run as a separate scanning activity. Builder collects the options, and the
 * constructor sets up each enabled channel. It then tells the receiver activity through
 * onTicketReaderCreated, either when the hardware source reports ready or at once when there is
 * none. resume() and pause() turn NFC reader mode on and off and forward to the source; destroy()
 * releases everything. Barcode tickets pass through a switchable factory, which demo mode can swap
 * while it simulates trigger presses on its own HandlerThread.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.jksiezni.permissive.Permissive;

import it.renvalor.stadio.ghs.Constants;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCard;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCardDecoder;
import it.renvalor.stadio.ghs.barcodeReader.nfc.parsers.BeamParser;
import it.renvalor.stadio.ghs.barcodeReader.nfc.parsers.GepCartesParser;
import it.renvalor.stadio.ghs.barcodeReader.nfc.parsers.HellasVeronaCardParser;
import it.renvalor.stadio.ghs.barcodeReader.nfc.parsers.ViolaCardParser;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.ui.ACameraScannerFragment;
import it.renvalor.stadio.ghs.ui.CodeScannerActivity;
import it.renvalor.stadio.ghs.ui.ScanditActivity;
import it.renvalor.stadio.ghs.ui.ScanditCameraScannerFragment;
import it.renvalor.stadio.ghs.ui.ZXingCameraScannerFragment;
import it.renvalor.stadio.guardianlib.Utility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

public final class TicketReader {
  /**
   * Message codes for the demo handler. ON presses the trigger, OFF releases it and queues the
   * next press or a stop, STOP releases and restores the factory, and END quits the demo thread.
   */
  private static final int DEMO_ON = 0;
  private static final int DEMO_OFF = 1;
  private static final int DEMO_STOP = 2;
  private static final int DEMO_END = 3;
  public static final String EXTRA_BARCODEFORMATS = "TicketReader.EXTRA_BARCODEFORMATS";
  /**
   * Weak, so this reader does not keep the activity reachable; destroy() sets it to null.
   */
  private WeakReference<TicketReaderReceiverActivity> mActivityRef;
  private Callback mCallback;
  /**
   * Delay in milliseconds from a demo release to the next press, used as the
   * sendEmptyMessageDelayed delay.
   */
  private int mDemoTriggerInterval;
  private ATicketReaderSource mTicketReaderSource;
  private NfcCardDecoder mNfcCardDecoder;
  private NfcAdapter mNfcAdapter;
  /**
   * Set when enableReaderMode is called, so destroy() disables reader mode only when it was
   * actually turned on.
   */
  private boolean mIsNfcReaderModeEnabled;
  /**
   * Present only in scanning-activity mode; showCamera() prefers it over the embedded fragment.
   */
  private InternalCameraFragment mInternalCameraFragment;
  /**
   * Present only in embedded mode; the only target of hideCamera, isCameraShown and toggleCamera.
   */
  private ACameraScannerFragment mCameraScannerFragment;
  /**
   * Demo presses still to run; decremented on each release, with a requested count of zero stored
   * as Integer.MAX_VALUE.
   */
  private int mDemoTriggerTimes;
  private Handler mDemoTriggerHandler;
  /**
   * Holds the builder's factory or the default one; every barcode path produces tickets through it
   * so demo mode can swap the inner factory.
   */
  private final SwitchableTicketFactory mSwitchableTicketFactory;
  private final String mScanditLicense;

  private TicketReader(Builder builder) {
    final TicketFactory defaultTicketFactory;
    mCallback = builder.mCallback;
    mActivityRef = new WeakReference<>(builder.mActivity);
    // Used when the builder has no factory: it delegates to Ticket.create and reports that it
    // cannot produce a ticket on failure.
    defaultTicketFactory = new TicketFactory() {
      @Override
      public Ticket produce(String code, String barcodeType, int source, int maker) {
        return Ticket.create(code, barcodeType, source, maker);
      }

      @Override
      public boolean canProduceTicketOnFailure() {
        return false;
      }
    };
    mSwitchableTicketFactory = new SwitchableTicketFactory(builder.mTicketFactory != null
                                                           ? builder.mTicketFactory
                                                           : defaultTicketFactory);
    mScanditLicense = builder.mScanditLicense;
    // A container id above zero wins over activity mode. So useCameraActivity() followed by
    // useCameraFragment(5) embeds the fragment in view 5. The fullScreen argument is false, so the
    // embedded camera stays off until showCamera().
    if (builder.mUseCamera) {
      if (builder.mCameraContainerViewId > 0) {
        setCameraContainerView(builder.mCameraContainerViewId, false, builder.mRejectDuplicateCodeTimeout, mScanditLicense);
      } else if (builder.mUseCameraActivity) {
        // Added by tag with no container, so the fragment has no view; it only launches scanner
        // activities and receives their results. It uses the support fragment manager, while the
        // embedded scanner uses the platform one.
        mActivityRef.get().getSupportFragmentManager().beginTransaction()
            .add(mInternalCameraFragment = InternalCameraFragment.create(mScanditLicense, null), InternalCameraFragment.class.getSimpleName())
            .commit();
      }
    }
    if (builder.mUseNfc) {
      // One card parser verifies with a public key loaded from an asset file before it is added to
      // the decoder.
      HellasVeronaCardParser hellas = new HellasVeronaCardParser.Builder()
          .publicKeyFromAssetFile(51, builder.mActivity.getAssets(), "HellasVerona.public.pem")
          .create();
      // Remaps the status codes reported by the GepCartes parser
      GepCartesParser parser = new GepCartesParser((gepParser, card, status) -> {
        switch (status) {
          case GepCartesParser.NO_LONGER_VALID_2:
          case GepCartesParser.NO_LONGER_VALID:
            return GepCartesParser.VALID;
          case GepCartesParser.VALID_2:
          case GepCartesParser.VALID:
            return GepCartesParser.NO_LONGER_VALID;
        }
        return status;
      });
      // Callbacks are emitted on the main thread, so mCallback is called there for NFC results.
      mNfcCardDecoder = new NfcCardDecoder.Builder(builder.mActivity)
          .addParser(new ViolaCardParser())
          .addParser(hellas)
          .addParser(parser)
          .addParser(new BeamParser())
          .setEmitCallbackOnMainThread(true)
          .create(new NfcCardDecoder.Callback() {
            @Override
            public void onTagFound(Tag tag) {
              //Hook
            }

            @Override
            public void onNfcCardDecoded(NfcCard nfcCard) {
              if (mCallback != null) {
                // Only STATUS_VALID_CARD counts as a read; any other status reaches
                // onTicketReadFailure with the card and a null exception.
                if (nfcCard.mStatus == NfcCard.STATUS_VALID_CARD) {
                  mCallback.onTicketRead(nfcCard);
                } else {
                  mCallback.onTicketReadFailure(nfcCard, null);
                }
              }
            }

            @Override
            public void onNfcCardDecodingError(Throwable ex) {
              if (mCallback != null) {
                // Decoding errors have no card, so the ticket is null and only the throwable is
                // passed.
                mCallback.onTicketReadFailure(null, ex);
              }
            }
          });
      // Lets the receiver activity keep or configure the decoder before the adapter is looked up.
      builder.mActivity.onNfcCardDecoderCreated(mNfcCardDecoder);
      mNfcAdapter = NfcAdapter.getDefaultAdapter(builder.mActivity);
      // Availability is reported once, only here and only with a callback. Without an adapter,
      // mNfcAdapter stays null and pause/resume skip NFC. A disabled adapter is kept, and resume()
      // still enables reader mode on it.
      if (mCallback != null) {
        if (mNfcAdapter == null) {
          mCallback.onNfcNotAvailable();
        } else if (!mNfcAdapter.isEnabled()) {
          mCallback.onNfcDisabled();
        }
      }
    }
    // For the hardware types, the receiver is notified from the source's ready lambda, which
    // rechecks the weak reference because the activity may be gone by then. A type that is None or
    // was never set falls to the last branch, and notification happens before create() returns.
    if (builder.mTicketReaderType == TicketReaderType.Newland) {
      mTicketReaderSource = new NewlandTicketReaderSource(mCallback,
                                                          mSwitchableTicketFactory,
                                                          builder.mActivity,
                                                          builder.mEnabledBarcodes,
                                                          () -> {
                                                            TicketReaderReceiverActivity act = mActivityRef.get();
                                                            if (act != null) {
                                                              act.onTicketReaderCreated(TicketReader.this);
                                                            }
                                                          });
    } else if (builder.mTicketReaderType == TicketReaderType.Honeywell) {
      // This type takes the light and both beep flags; the first type takes none and the next
      // takes only the good-read beep.
      mTicketReaderSource = new HoneywellTicketReaderSource(mCallback, mSwitchableTicketFactory,
                                                            builder.mActivity, builder.mEnabledBarcodes,
                                                            () -> {
                                                              TicketReaderReceiverActivity act = mActivityRef.get();
                                                              if (act != null) {
                                                                act.onTicketReaderCreated(TicketReader.this);
                                                              }
                                                            },
                                                            builder.mTurnOnLightWhileReading,
                                                            builder.mBeepOnGoodRead,
                                                            builder.mBeepOnBadRead);
    } else if (builder.mTicketReaderType == TicketReaderType.PointMobile) {
      mTicketReaderSource = new PointMobileTicketReaderSource(mCallback, mSwitchableTicketFactory,
                                                              builder.mActivity,
                                                              builder.mEnabledBarcodes,
                                                              () -> {
                                                                TicketReaderReceiverActivity act = mActivityRef.get();
                                                                if (act != null) {
                                                                  act.onTicketReaderCreated(TicketReader.this);
                                                                }
                                                              },
                                                              builder.mBeepOnGoodRead);
    } else {
      TicketReaderReceiverActivity act = mActivityRef.get();
      if (act != null) {
        act.onTicketReaderCreated(TicketReader.this);
      }
    }
  }

  /**
   * The source is paused first. Reader mode is then disabled whenever an adapter and a live
   * activity exist, even if it was never enabled.
   */
  void pause() {
    Activity activity = mActivityRef.get();
    if (mTicketReaderSource != null) {
      mTicketReaderSource.onPause();
    }
    if (mNfcAdapter != null && activity != null) {
      Utility.warn(TicketReader.class, "NFC adapter: disable reader mode");
      mNfcAdapter.disableReaderMode(activity);
      mIsNfcReaderModeEnabled = false;
    }
  }

  /**
   * Reader mode listens for NFC-A, B, F, V and NFC barcode tags and hands each tag to
   * requestDecodeNfcTag. It is enabled even on a disabled adapter, where only a warning is logged.
   */
  void resume() {
    if (mTicketReaderSource != null) {
      mTicketReaderSource.onResume();
    }
    if (mNfcAdapter != null) {
      if (mNfcAdapter.isEnabled()) {
        Utility.debug(TicketReader.class, "NFC adapter: enable reader mode (main loop %s)", Utility.isMainLoop());
      } else {
        Utility.warn(TicketReader.class, "NFC adapter: enable reader mode but the adapter is disabled");
      }
      mNfcAdapter.enableReaderMode(mActivityRef.get(),
                                   this::requestDecodeNfcTag,
                                   NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE,
                                   null);
      mIsNfcReaderModeEnabled = true;
    }
  }

  void destroy() {
    Utility.info(getClass(), "DESTROY");
    Activity activity = mActivityRef.get();
    // Pending presses are removed before DEMO_END is queued, and DEMO_END quits the demo thread, so
    // no further trigger messages are handled by the demo loop.
    if (mDemoTriggerHandler != null) {
      mDemoTriggerHandler.removeMessages(DEMO_ON);
      mDemoTriggerHandler.removeMessages(DEMO_OFF);
      mDemoTriggerHandler.sendEmptyMessage(DEMO_END);
      mDemoTriggerHandler = null;
    }
    // The source is destroyed after the demo loop is told to end. Clearing mCallback afterwards
    // makes any later callback path a no-op through its null check.
    if (mTicketReaderSource != null) {
      mTicketReaderSource.destroy();
    }
    if (mNfcAdapter != null && activity != null && mIsNfcReaderModeEnabled) {
      mNfcAdapter.disableReaderMode(activity);
      mIsNfcReaderModeEnabled = false;
    }
    mInternalCameraFragment = null;
    mActivityRef = null;
    mCallback = null;
  }

  public void setBeepOnGoodRead(boolean beepOnGoodRead) {
    // Beep and light setters only reach a hardware source; with the None type they do nothing.
    if (mTicketReaderSource != null) {
      mTicketReaderSource.setBeepOnGoodRead(beepOnGoodRead);
    }
  }

  public void setBeepOnBadRead(boolean beepOnBadRead) {
    if (mTicketReaderSource != null) {
      mTicketReaderSource.setBeepOnBadRead(beepOnBadRead);
    }
  }

  /**
   * The first call builds the scanner fragment: the license-based one when a license is given,
   * otherwise the default one. A later call moves the same fragment to the new container by
   * removing and re-adding it in one transaction.
   */
  private void setCameraContainerView(@IdRes int container, boolean fullScreen, long rejectDuplicateCodeTimeout, String scanditLicense) {
    Activity activity = mActivityRef.get();
    if (activity != null) {
      if (mCameraScannerFragment == null) {
        ACameraScannerFragment.Callback cameraScannerCallback = new ACameraScannerFragment.Callback() {
          @Override
          public void onCameraEnabled(ACameraScannerFragment fragment) {
            if (mCallback != null) {
              mCallback.onTicketReaderTriggerChanged(true, Ticket.Maker.CAMERA);
            }
          }

          @Override
          public void onCameraDisabled(ACameraScannerFragment fragment, boolean resultReturned) {
            if (mCallback != null) {
              // A camera closed without a result counts as a failed read with a null ticket and a
              // null exception, reported before the trigger-off change.
              if (!resultReturned) {
                mCallback.onTicketReadFailure(null, null);
              }
              mCallback.onTicketReaderTriggerChanged(false, Ticket.Maker.CAMERA);
            }
          }

          @Override
          public void onCodeRead(ACameraScannerFragment fragment, String code, String type) {
            if (mCallback != null) {
              // Camera reads always produce source BARCODE and maker CAMERA. This matches the
              // showCamera and showOneTimeCamera paths and the maker passed to
              // onTicketReaderTriggerChanged.
              mCallback.onTicketRead(mSwitchableTicketFactory.produce(code, type, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
            }
          }
        };
        if (scanditLicense == null) {
          mCameraScannerFragment = ZXingCameraScannerFragment.create(cameraScannerCallback, fullScreen);
        } else {
          mCameraScannerFragment = ScanditCameraScannerFragment.create(cameraScannerCallback, fullScreen, scanditLicense);
        }
        // The timeout is 0 unless enableContinuosReading was called on the builder.
        mCameraScannerFragment.setContinuousReading(rejectDuplicateCodeTimeout);
        // The camera starts enabled only in full-screen use; the constructor passes false.
        mCameraScannerFragment.setEnableCameraOnStart(fullScreen);
        activity.getFragmentManager().beginTransaction().add(container, mCameraScannerFragment).commit();
      } else {
        activity.getFragmentManager().beginTransaction().remove(mCameraScannerFragment).add(container, mCameraScannerFragment).commit();
      }
    }
  }

  public void setTurnOnLightWhileReading(boolean turnOnLightWhileReading) {
    if (mTicketReaderSource != null) {
      mTicketReaderSource.setTurnOnLightWhileReading(turnOnLightWhileReading);
    }
  }

  /**
   * Reader-mode entry point for discovered tags; without useNfc there is no decoder and the tag is
   * ignored.
   */
  public void requestDecodeNfcTag(Tag tag) {
    if (mNfcCardDecoder != null) {
      mNfcCardDecoder.requestDecode(tag);
    }
  }

  /**
   * Show the camera scanning the view passed in the creation
   */
  public void showCamera() {
    // Activity mode wins. Each call installs a fresh result callback that turns the scanned code
    // into a CAMERA-made ticket.
    if (mInternalCameraFragment != null) {
      mInternalCameraFragment.showCamera((code, type) -> {
        if (mCallback != null) {
          mCallback.onTicketRead(mSwitchableTicketFactory.produce(code, type, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
        }
      });
    } else if (mCameraScannerFragment != null) {
      // From Android M onward the CAMERA runtime permission is requested through Permissive, and a
      // refusal leaves the camera off. Earlier versions grant it at install, so the camera is
      // enabled directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        TicketReaderReceiverActivity mainActivity = mActivityRef.get();
        if (mainActivity != null) {
          new Permissive.Request(Manifest.permission.CAMERA)
              .whenPermissionsGranted(permissions -> mCameraScannerFragment.enableCamera())
              .whenPermissionsRefused(permissions -> {/* Hook */
              })
              .execute(mainActivity);
        }
      } else {
        mCameraScannerFragment.enableCamera();
      }
    }
  }

  /**
   * Stop the camera if it is on by the view passed in the creation.
   */
  public void hideCamera() {
    // Only the embedded scanner can be stopped here; a scanning activity already launched is
    // unaffected.
    if (mCameraScannerFragment != null) {
      mCameraScannerFragment.disableCamera();
    }
  }

  public boolean isCameraShown() {
    // Always false in scanning-activity mode, since there is no embedded fragment.
    return mCameraScannerFragment != null && mCameraScannerFragment.isCameraEnabled();
  }

  /**
   * Returns the state it moves to. True is returned as soon as showCamera() runs, even while a
   * permission request is still pending. False means either it was turned off or there is no
   * embedded scanner.
   */
  public boolean toggleCamera() {
    if (mCameraScannerFragment != null) {
      if (mCameraScannerFragment.isCameraEnabled()) {
        mCameraScannerFragment.disableCamera();
        return false;
      }
      showCamera();
      return true;
    }
    return false;
  }

  /**
   * The transaction removes any earlier one-time fragment under the same tag, so at most one is
   * attached. It is pushed on the back stack so Back pops it.
   */
  public void showOneTimeCamera(String cameraTitle) {
    TicketReaderReceiverActivity activity = mActivityRef.get();
    if (activity != null) {
      FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
      Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("fragment_onetime_camera");
      if (prev != null) {
        trans.remove(prev);
      }
      trans.addToBackStack(null);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // From Android M onward the prepared transaction is committed only inside the granted
        // branch. With the permission refused, nothing is added and the earlier fragment stays.
        new Permissive.Request(Manifest.permission.CAMERA)
            .whenPermissionsGranted(permissions -> {
              // Create the fragment, it opens the camera as soon as it is attached.
              InternalCameraFragment newFragment = InternalCameraFragment.createAndShowASAP(mScanditLicense, cameraTitle, (code, type) -> {
                if (mCallback != null) {
                  mCallback.onTicketRead(mSwitchableTicketFactory.produce(code, type, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
                }
              });
              // Add the fragment to the activity, pushing this transaction on to the back stack.
              trans.add(newFragment, "fragment_onetime_camera").commit();
            })
            .execute(activity);
      } else {
        // Create the fragment, it opens the camera as soon as it is attached.
        InternalCameraFragment newFragment = InternalCameraFragment.createAndShowASAP(mScanditLicense, cameraTitle, (code, type) -> {
          if (mCallback != null) {
            mCallback.onTicketRead(mSwitchableTicketFactory.produce(code, type, Ticket.Source.BARCODE, Ticket.Maker.CAMERA));
          }
        });
        // Add the fragment to the activity, pushing this transaction on to the back stack.
        trans.add(newFragment, "fragment_onetime_camera").commit();
      }
    }
  }

  /**
   * A trigger count of 0 means unlimited, and a null factory keeps the current one. With trigger 3
   * and interval 2000, presses start at 0.5 s, 3.5 s and 6.5 s, each released 1 s later. After the
   * third release the count is 0, and STOP runs 0.5 s later, at 8 s.
   */
  public void demoMode(boolean demoMode, int triggerInterval, int trigger, TicketFactory ticketFactory) {
    if (demoMode) {
      mDemoTriggerInterval = triggerInterval;
      mDemoTriggerTimes = trigger == 0 ? Integer.MAX_VALUE : trigger;
      if (ticketFactory != null) {
        mSwitchableTicketFactory.switchFactory(ticketFactory);
      }
      // The HandlerThread is created once and reused by later demo starts until destroy() sends
      // DEMO_END.
      if (mDemoTriggerHandler == null) {
        HandlerThread demoTrigger = new HandlerThread(getClass().getSimpleName() + "_triggerDemo");
        demoTrigger.start();
        mDemoTriggerHandler = new Handler(demoTrigger.getLooper(), msg -> {
          if (msg.what == DEMO_END) {
            demoTrigger.quit();
            return true;
          }
          switch (msg.what) {
            default:
              break;
            case DEMO_ON:
              // Without a hardware source a press stands for a read: the factory's ticket goes to
              // the callback.
              if (mTicketReaderSource != null) {
                // This handler runs on the demo thread, so hardware triggers and any direct
                // callback here happen off the main thread.
                mTicketReaderSource.trigger(true);
              } else if (mCallback != null) {
                mCallback.onTicketRead(mSwitchableTicketFactory.produce("", null, Ticket.Source.BARCODE, Ticket.Maker.BARCODE_READER));
              }
              msg.getTarget().sendEmptyMessageDelayed(DEMO_OFF, 1000);
              break;
            case DEMO_OFF:
              if (mTicketReaderSource != null) {
                mTicketReaderSource.trigger(false);
              }
              // Pre-decrement: a count of 1 on release is the last press and leads to STOP instead
              // of another ON.
              if (--mDemoTriggerTimes > 0) {
                msg.getTarget().sendEmptyMessageDelayed(DEMO_ON, mDemoTriggerInterval);
              } else {
                msg.getTarget().sendEmptyMessageDelayed(DEMO_STOP, 500);
              }
              break;
            case DEMO_STOP:
              if (mTicketReaderSource != null) {
                mTicketReaderSource.trigger(false);
              }
              // Restores the factory fixed at construction, whether or not demo mode had replaced
              // it.
              mSwitchableTicketFactory.switchBack();
              break;
          }
          return false;
        });
      }
      // Pending press and release messages are cleared, so restarting demo mode does not run two
      // cycles at once.
      mDemoTriggerHandler.removeMessages(DEMO_ON);
      mDemoTriggerHandler.removeMessages(DEMO_OFF);
      mDemoTriggerHandler.sendEmptyMessageDelayed(DEMO_ON, 500);
    } else if (mDemoTriggerHandler != null) {
      mDemoTriggerHandler.removeMessages(DEMO_ON);
      mDemoTriggerHandler.removeMessages(DEMO_OFF);
      mDemoTriggerHandler.sendEmptyMessage(DEMO_STOP);
    }
  }

  /**
   * Same teardown as destroy(), exposed publicly.
   */
  public void dismiss() {
    destroy();
  }

  /**
   * Delegates both calls to whichever factory is current. mFactory is fixed at construction, and
   * switchBack() always returns to it.
   */
  private static class SwitchableTicketFactory implements TicketFactory {
    private TicketFactory mFactoryToUse;
    private final TicketFactory mFactory;

    SwitchableTicketFactory(TicketFactory factoryToUse) {
      this.mFactoryToUse = factoryToUse;
      mFactory = mFactoryToUse;
    }

    void switchFactory(TicketFactory factoryToUse) {
      mFactoryToUse = factoryToUse;
    }

    void switchBack() {
      mFactoryToUse = mFactory;
    }

    @Override
    public Ticket produce(String code, String barcodeType, int source, int maker) {
      return mFactoryToUse.produce(code, barcodeType, source, maker);
    }

    @Override
    public boolean canProduceTicketOnFailure() {
      return mFactoryToUse.canProduceTicketOnFailure();
    }
  }

  /**
   * Failure calls may carry a null ticket, as on a camera closed without a result or an NFC
   * decoding error. The exception is null unless decoding threw.
   */
  public interface Callback {
    void onTicketRead(Ticket ticket);

    void onTicketReadFailure(Ticket ticket, Throwable ex);

    /**
     * Camera changes report Ticket.Maker.CAMERA; true means the scanner turned on.
     */
    void onTicketReaderTriggerChanged(boolean trigger, int maker);

    void onTicketReaderNotAvailable();

    void onNfcNotAvailable();

    void onNfcDisabled();
  }

  /**
   * Builds the Ticket for every barcode read; demo mode may temporarily replace the builder's
   * factory.
   */
  public interface TicketFactory {
    Ticket produce(String code, String barcodeType, int source, int maker);

    boolean canProduceTicketOnFailure();
  }

  /**
   * A view-less fragment that launches a scanner activity with request code 1 and relays the
   * returned code and format. With a license it launches the license-based activity, otherwise
   * CodeScannerActivity.
   */
  public static class InternalCameraFragment extends Fragment {
    private CameraFragmentCallback mCameraFragmentCallback;
    /**
     * Set only by createAndShowASAP, making onAttach launch the scanner at once.
     */
    private boolean mShowOnAttach;
    private String mLicense;
    private String mTitle;

    public static InternalCameraFragment create(String scanditLicense, String title) {
      InternalCameraFragment frag = new InternalCameraFragment();
      frag.mLicense = scanditLicense;
      frag.mTitle = title;
      return frag;
    }

    public static InternalCameraFragment createAndShowASAP(String scanditLicense, String title, CameraFragmentCallback callback) {
      InternalCameraFragment frag = create(scanditLicense, title);
      frag.mCameraFragmentCallback = callback;
      frag.mShowOnAttach = true;
      return frag;
    }

    /**
     * Calls startActivityForResult from this fragment, so the fragment must already be attached to
     * a host.
     */
    public void showCamera(CameraFragmentCallback callback) {
      mCameraFragmentCallback = callback;
      if (mLicense != null) {
        startActivityForResult(new Intent(getContext(), ScanditActivity.class)
                                   .putExtra(Constants.EXTRA_CAMERA_TITLE, mTitle)
                                   .putExtra(Constants.EXTRA_CODE_SCANNER_LICENSE, mLicense), 1);
      } else {
        startActivityForResult(new Intent(getContext(), CodeScannerActivity.class)
                                   .putExtra(Constants.EXTRA_CAMERA_TITLE, mTitle), 1);
      }
    }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);
      if (mShowOnAttach) {
        showCamera(mCameraFragmentCallback);
      }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only a successful result with data reaches the callback. Cancellation delivers nothing, nor
      // does a result that reaches a fragment recreated with its activity, as it has no callback.
      if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && mCameraFragmentCallback != null) {
        // Either string may be null when the scanner activity did not put that extra.
        mCameraFragmentCallback.onResult(data.getStringExtra(Constants.EXTRA_CODE_SCANNER_CODE),
                                         data.getStringExtra(Constants.EXTRA_CODE_SCANNER_FORMAT));
      }
    }

    public interface CameraFragmentCallback {
      void onResult(String scannedCode, String type);
    }
  }

  /**
   * withActivity must come first: it sets the activity that create() requires and allocates the
   * map that enableBarcodes fills. Calling it again discards earlier barcode settings.
   */
  public static class Builder {
    private TicketReaderReceiverActivity mActivity;
    private TicketReaderType mTicketReaderType;
    private boolean mUseCamera;
    private int mCameraContainerViewId;
    private long mRejectDuplicateCodeTimeout;
    private boolean mUseCameraActivity;
    private boolean mUseNfc;
    private Callback mCallback;
    private String mScanditLicense;
    private TicketFactory mTicketFactory;
    /**
     * Applied only by the hardware source types that take them; camera and NFC ignore these flags.
     */
    private boolean mTurnOnLightWhileReading, mBeepOnGoodRead, mBeepOnBadRead;
    private HashMap<String, Boolean> mEnabledBarcodes;

    public Builder withActivity(TicketReaderReceiverActivity activity) {
      mActivity = activity;
      mEnabledBarcodes = new HashMap<>();
      return this;
    }

    /**
     * Matches the exact uppercase names; any other value, including null, selects None.
     */
    public Builder setTicketReaderType(String type) {
      if ("HONEYWELL".equals(type)) {
        mTicketReaderType = TicketReaderType.Honeywell;
      } else if ("NEWLAND".equals(type)) {
        mTicketReaderType = TicketReaderType.Newland;
      } else if ("POINTMOBILE".equals(type)) {
        mTicketReaderType = TicketReaderType.PointMobile;
      } else {
        mTicketReaderType = TicketReaderType.None;
      }
      return this;
    }

    public Builder turnOnLightWhileReading() {
      mTurnOnLightWhileReading = true;
      return this;
    }

    /**
     * Only ids above zero select embedded mode. With no license, the default scanner fragment is
     * used.
     */
    public Builder useCameraFragment(@IdRes int cameraViewContainerId) {
      mUseCamera = true;
      mCameraContainerViewId = cameraViewContainerId;
      return this;
    }

    /**
     * Used only by the embedded scanner, passed to setContinuousReading. It stays 0 when this
     * method is not called.
     */
    public Builder enableContinuosReading(long rejectDuplicateCodeTimeout) {
      mRejectDuplicateCodeTimeout = rejectDuplicateCodeTimeout;
      return this;
    }

    /**
     * Takes effect only when no container id above zero was given; otherwise the embedded fragment
     * is used.
     */
    public Builder useCameraActivity() {
      mUseCamera = true;
      mUseCameraActivity = true;
      return this;
    }

    /**
     * Like useCameraFragment, but it also stores the license that selects the license-based
     * scanner. That license is shared with showOneTimeCamera().
     */
    public Builder useScanditFragment(@IdRes int cameraViewContainerId, String scanditLicense) {
      mUseCamera = true;
      mCameraContainerViewId = cameraViewContainerId;
      mScanditLicense = scanditLicense;
      return this;
    }

    /**
     * The stored license also switches showOneTimeCamera() to the license-based activity.
     */
    public Builder useScanditActivity(String scanditLicense) {
      mUseCamera = true;
      mUseCameraActivity = true;
      mScanditLicense = scanditLicense;
      return this;
    }

    public Builder useNfc() {
      mUseNfc = true;
      return this;
    }

    public Builder beepOnGoodRead() {
      mBeepOnGoodRead = true;
      return this;
    }

    public Builder beepOnBadRead() {
      mBeepOnBadRead = true;
      return this;
    }

    /**
     * Each key defaults to true, so a preference that was never saved leaves its symbology
     * enabled. The map is keyed by preference name and is handed only to the hardware sources. It
     * needs withActivity to have run first, or the map is still null.
     */
    public Builder enableBarcodes(SharedPreferences pref) {
      mEnabledBarcodes.put("pref_barcode_CODABAR", pref.getBoolean("pref_barcode_CODABAR", true));
      mEnabledBarcodes.put("pref_barcode_CODE39", pref.getBoolean("pref_barcode_CODE39", true));
      mEnabledBarcodes.put("pref_barcode_UPCA", pref.getBoolean("pref_barcode_UPCA", true));
      mEnabledBarcodes.put("pref_barcode_EAN13", pref.getBoolean("pref_barcode_EAN13", true));
      mEnabledBarcodes.put("pref_barcode_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED",
                           pref.getBoolean("pref_barcode_EAN13_CHECK_DIGIT_TRANSMIT_ENABLED", true));
      mEnabledBarcodes.put("pref_barcode_CODE128", pref.getBoolean("pref_barcode_CODE128", true));
      mEnabledBarcodes.put("pref_barcode_I25", pref.getBoolean("pref_barcode_I25", true));
      mEnabledBarcodes.put("pref_barcode_AZTEC", pref.getBoolean("pref_barcode_AZTEC", true));
      mEnabledBarcodes.put("pref_barcode_DATAMATRIX", pref.getBoolean("pref_barcode_DATAMATRIX", true));
      mEnabledBarcodes.put("pref_barcode_GS1_128", pref.getBoolean("pref_barcode_GS1_128", true));
      mEnabledBarcodes.put("pref_barcode_CODE93", pref.getBoolean("pref_barcode_CODE93", true));
      mEnabledBarcodes.put("pref_barcode_EAN8", pref.getBoolean("pref_barcode_EAN8", true));
      mEnabledBarcodes.put("pref_barcode_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED",
                           pref.getBoolean("pref_barcode_EAN8_CHECK_DIGIT_TRANSMIT_ENABLED", true));
      mEnabledBarcodes.put("pref_barcode_CODE39_FULL_ASCII",
                           pref.getBoolean("pref_barcode_CODE39_FULL_ASCII", true));
      mEnabledBarcodes.put("pref_barcode_TLC39", pref.getBoolean("pref_barcode_TLC39", true));
      mEnabledBarcodes.put("pref_barcode_PDF417", pref.getBoolean("pref_barcode_PDF417", true));
      mEnabledBarcodes.put("pref_barcode_M25", pref.getBoolean("pref_barcode_M25", true));
      mEnabledBarcodes.put("pref_barcode_IATA25", pref.getBoolean("pref_barcode_IATA25", true));
      mEnabledBarcodes.put("pref_barcode_EAN13_2CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_EAN13_2CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_UPCE_5CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_UPCE_5CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_S25", pref.getBoolean("pref_barcode_S25", true));
      mEnabledBarcodes.put("pref_barcode_COMPOSITE", pref.getBoolean("pref_barcode_COMPOSITE", true));
      mEnabledBarcodes.put("pref_barcode_EAN13_5CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_EAN13_5CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_EAN8_5CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_EAN8_5CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_UPCE_2CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_UPCE_2CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_MAXICODE", pref.getBoolean("pref_barcode_MAXICODE", true));
      mEnabledBarcodes.put("pref_barcode_KOREA_POST", pref.getBoolean("pref_barcode_KOREA_POST", true));
      mEnabledBarcodes.put("pref_barcode_EAN8_2CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_EAN8_2CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_CODABAR_CONCAT",
                           pref.getBoolean("pref_barcode_CODABAR_CONCAT", true));
      mEnabledBarcodes.put("pref_barcode_CODABLOCK_A", pref.getBoolean("pref_barcode_CODABLOCK_A", true));
      mEnabledBarcodes.put("pref_barcode_HANXIN", pref.getBoolean("pref_barcode_HANXIN", true));
      mEnabledBarcodes.put("pref_barcode_CODE39_BASE32",
                           pref.getBoolean("pref_barcode_CODE39_BASE32", true));
      mEnabledBarcodes.put("pref_barcode_UPCA_5CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_UPCA_5CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_CODABLOCK_F", pref.getBoolean("pref_barcode_CODABLOCK_F", true));
      mEnabledBarcodes.put("pref_barcode_CODE11", pref.getBoolean("pref_barcode_CODE11", true));
      mEnabledBarcodes.put("pref_barcode_MSI", pref.getBoolean("pref_barcode_MSI", true));
      mEnabledBarcodes.put("pref_barcode_HK25", pref.getBoolean("pref_barcode_HK25", true));
      mEnabledBarcodes.put("pref_barcode_RSS_EXPANDED", pref.getBoolean("pref_barcode_RSS_EXPANDED", true));
      mEnabledBarcodes.put("pref_barcode_RSS_LIMITED", pref.getBoolean("pref_barcode_RSS_LIMITED", true));
      mEnabledBarcodes.put("pref_barcode_TELEPEN", pref.getBoolean("pref_barcode_TELEPEN", true));
      mEnabledBarcodes.put("pref_barcode_UPCE1", pref.getBoolean("pref_barcode_UPCE1", true));
      mEnabledBarcodes.put("pref_barcode_TRIOPTIC", pref.getBoolean("pref_barcode_TRIOPTIC", true));
      mEnabledBarcodes.put("pref_barcode_UPCA_2CHAR_ADDENDA",
                           pref.getBoolean("pref_barcode_UPCA_2CHAR_ADDENDA", true));
      mEnabledBarcodes.put("pref_barcode_MICROPDF", pref.getBoolean("pref_barcode_MICROPDF", true));
      mEnabledBarcodes.put("pref_barcode_C128_ISBT", pref.getBoolean("pref_barcode_C128_ISBT", true));
      mEnabledBarcodes.put("pref_barcode_UPCE0", pref.getBoolean("pref_barcode_UPCE0", true));
      mEnabledBarcodes.put("pref_barcode_RSS_14", pref.getBoolean("pref_barcode_RSS_14", true));
      mEnabledBarcodes.put("pref_barcode_QR", pref.getBoolean("pref_barcode_QR", true));
      return this;
    }

    /**
     * Optional. With no callback, every result and NFC availability report is skipped.
     */
    public Builder setCallback(Callback callback) {
      mCallback = callback;
      return this;
    }

    /**
     * A null factory selects the default one built in the constructor.
     */
    public Builder setTicketFactory(TicketFactory ticketFactory) {
      mTicketFactory = ticketFactory;
      return this;
    }

    /**
     * The constructor may already call onTicketReaderCreated, and may report NFC state, before
     * this returns.
     */
    public TicketReader create() {
      Objects.requireNonNull(mActivity, "Use withActivity method to set the activity.");
      return new TicketReader(this);
    }
  }

  /**
   * None means no hardware source: only camera and NFC inputs remain, and the receiver is notified
   * at once.
   */
  public enum TicketReaderType {
    None, Honeywell, Newland, PointMobile
  }
}
