/*
 * Maps one scanner setting, picked by a ParamId, onto the barcode library's code, subcode, flag
 * and parameter calls and onto fields of a shared CameraConnector, and answers text queries and
 * updates through accessParam. Each instance keeps a values array that starts at the ParamId's
 * defaults and is replaced by the params of each accepted SET, so many GETs report that cached
 * copy rather than asking the library. saveToPreferences writes values, or live connector state,
 * as space-separated text. loadFromPreferences replays that text through parseAndApply as a SET,
 * so a restore re-applies every side effect of the original update. Replies are strings: a value
 * or ON/OFF for GET, an empty string after an accepted SET, or a numeric code when the request is
 * rejected.
 */
package com.solvilio.cmbsdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.manateeworks.BarcodeScanner;

import java.util.ArrayList;
import java.util.Arrays;

import app.camera.CameraPreview;

class BarcodeParamController extends BarcodeParamBase {

  /**
   * Shared scanner state that many settings read and write (limits, torch, zoom, target, outputs),
   * so an update made here is seen by every other controller that uses the same connector.
   */
  private final CameraConnector connector;
  /**
   * Fixed for the controller's life; its ordinal picks the band of accessParam that handles it,
   * and its codes() array supplies the library code and the subcode or flag used by that band.
   */
  final ParamId param;
  /**
   * Cached arguments of the last accepted SET, or the ParamId defaults until one happens;
   * formatValues and several GET branches read it, and saveToPreferences persists it.
   */
  int[] values;
  /**
   * Library codes whose enabled state follows their subcodes in setSubcodeEnabled; for other codes
   * only the subcode itself is switched.
   */
  private final ArrayList<Integer> codesWithSubcodes = new ArrayList<>(
      Arrays.asList(256, 32768, 64));


  /**
   * The defaults are only stored in values here and are not sent to the library, so library state
   * and the cached values can differ until a SET or a load from preferences runs.
   */
  BarcodeParamController(CameraConnector cameraConnector, ParamId paramId) {
    connector = cameraConnector;
    param = paramId;

    values = paramId.defaultValues();
  }

  /**
   * Joins values with single spaces, e.g. {1, 4, 20} gives "1 4 20"; a null or empty array gives
   * "". This is the format parseAndApply splits again, so the two must stay in step.
   */
  private String formatValues() {
    StringBuilder result = new StringBuilder();

    if (values != null && values.length > 0) {
      result.append(values[0]);

      for (int i = 1; i < values.length; i++) {
        result.append(" ").append(values[i]);
      }
    }
    return result.toString();
  }

  /**
   * Switches off each flag in order for the given code; an empty array does nothing. The checksum
   * modes call this first so that at most one variant stays set afterwards.
   */
  public static void disableFlags(int code, int[] flags) {
    for (int flag : flags) {
      BarcodeScanner.MWBdisableFlag(code, flag);
    }
  }

  /**
   * A null or empty string, such as a key that was never saved, is skipped, which leaves values as
   * it was. Otherwise "1 4 20" becomes {1, 4, 20}; a token that is not an integer makes
   * Integer.parseInt throw NumberFormatException.
   */
  private void parseAndApply(String values) {
    if (!TextUtils.isEmpty(values)) {
      String[] arrValues = values.split(" ");
      int[] arr = new int[arrValues.length];

      for (int i = 0; i < arrValues.length; i++) {
        arr[i] = Integer.parseInt(arrValues[i]);
      }
      // Replays as a SET with count -1, which every count check accepts, so the array length comes
      // only from the saved text. The reply is discarded, so a rejected saved value is ignored
      // silently.
      accessParam(ParamOperation.SET, arr, -1);
    }
  }

  /**
   * Treats code as a bit mask: true only when every bit of code is among the library's active
   * codes.
   */
  private boolean isCodeActive(final int code) {
    return (BarcodeScanner.MWBgetActiveCodes() & code) == code;
  }

  /**
   * Same mask test as isCodeActive, applied to the active subcodes of one code.
   */
  private boolean isSubcodeActive(final int code, final int subcode) {
    return (BarcodeScanner.MWBgetActiveSubcodes(code) & subcode) == subcode;
  }

  /**
   * Picks a band by comparing param's ordinal with the consecutive boundaries in ranges, then
   * handles GET, SET and, for scanner settings, OTHER. count is the number of arguments supplied,
   * or -1 when none was stated; GET mostly rejects count > 0, and SET wants -1 or the exact arity.
   * params is indexed without checking its length, so callers passing -1 must still supply enough
   * elements. Every GET path returns early; an accepted SET that breaks out reaches the end, where
   * params becomes the new values.
   */
  public String accessParam(ParamOperation operation, int[] params, int count) {
    // Band for switching whole symbologies on and off; GET reports state read live from the
    // library, not from values.
    if (param.ordinal() >= 0 && ranges[0] > param.ordinal()) {
      //Barcode Code Selection
      if (operation == ParamOperation.GET) {
        // A GET carries no arguments, so any positive count is rejected with "102".
        if (count > 0) {
          return "102";
        }
        // Code 64 is switched through its subcode, so its on/off state is read with
        // isSubcodeActive using codes()[1].
        if (param.codes()[0] == 64) {
          return isSubcodeActive(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
        }
        return isCodeActive(param.codes()[0]) ? "ON" : "OFF";
      } else if (operation == ParamOperation.SET) {
        // One argument is expected: 1 turns the code on, and any other value turns it off.
        if (count != -1 && count != 1) {
          return "102";
        }
        // For code 64, setSubcodeEnabled also enables or disables the parent code, because 64 is
        // in codesWithSubcodes.
        if (param.codes()[0] == 64) {
          setSubcodeEnabled(param.codes()[0], param.codes()[1], params[0] == 1);
        } else if (params[0] == 1) {
          BarcodeScanner.MWBenableCode(param.codes()[0]);
        } else {
          BarcodeScanner.MWBdisableCode(param.codes()[0]);
        }
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[0] && ranges[1] > param.ordinal()) {
      //Barcode Subcode Selection
      if (operation == ParamOperation.GET) {
        if (count > 0) {
          return "102";
        }
        // Reads live library state, so a change made directly through the library shows here even
        // though values is not updated.
        return isSubcodeActive(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
      } else if (operation == ParamOperation.SET) {
        if (count != -1 && count != 1) {
          return "102";
        }
        setSubcodeEnabled(param.codes()[0], param.codes()[1], params[0] == 1);
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[1] && ranges[2] > param.ordinal()) {
      //Barcode Code Settings
      if (operation == ParamOperation.GET) {
        if (count > 0) {
          return "102";
        }
        // Checksum modes and the UPC/EAN supplement report the cached values; the check-character
        // and ASCII options ask the library through isFlagSet.
        switch (param) {
          case C11_CHECKSUM_MODE:
          case MSI_CHECKSUM_MODE:
            return String.valueOf(values[0]);
          case I2O5_CHKCHAR:
          case C39_CHKCHAR:
          case C39_ASCII:
          case C93_ASCII:
            return isFlagSet(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
          case UPC_EAN_SUPPLEMENT:
            return formatValues();
          default:
            return "";
        }
      } else if (operation == ParamOperation.SET) {
        // Both checksum modes take two arguments, a variant index and an on/off switch; every
        // other setting in this band takes one.
        if (count != -1 && count != (param == ParamId.C11_CHECKSUM_MODE || param == ParamId.MSI_CHECKSUM_MODE ? 2 : 1)) {
          return "102";
        }
        switch (param) {
          case C11_CHECKSUM_MODE:
            // params[0] indexes c11ChecksumFlags; only 0 and 1 pass. All variants are cleared
            // before the chosen one is set, so [1, 1] leaves only variant 1 on, and [1, 0] leaves
            // none.
            if (params[0] == 0 || params[0] == 1) {
              disableFlags(param.codes()[0], c11ChecksumFlags);
              // params[1] switches the chosen checksum on (1) or leaves all of them off.
              if (params[1] == 1) {
                BarcodeScanner.MWBenableFlag(param.codes()[0], c11ChecksumFlags[(params[0])]);
              }
            } else {
              return "102";
            }
            break;
          case MSI_CHECKSUM_MODE:
            // Same scheme as the C11 mode, with indexes 0 to 5 into msiChecksumFlags, e.g. [3, 1]
            // clears every MSI variant and sets the fourth.
            if (params[0] >= 0 && params[0] <= 5) {
              disableFlags(param.codes()[0], msiChecksumFlags);

              if (params[1] == 1) {
                BarcodeScanner.MWBenableFlag(param.codes()[0], msiChecksumFlags[(params[0])]);
              }
            } else {
              return "102";
            }
            break;
          case I2O5_CHKCHAR:
          case C39_CHKCHAR:
          case C39_ASCII:
          case C93_ASCII:
            if (params[0] == 1) {
              BarcodeScanner.MWBenableFlag(param.codes()[0], param.codes()[1]);
            } else {
              BarcodeScanner.MWBdisableFlag(param.codes()[0], param.codes()[1]);
            }
            break;
          case UPC_EAN_SUPPLEMENT:
            // Accepts 0 to 4. Only flag 1 of the code is touched: 0 enables it, and 1 to 4 all
            // disable it. The exact number survives only in values, which GET returns.
            if (params[0] >= 0 && params[0] <= 4) {
              if (params[0] > 0) {
                BarcodeScanner.MWBdisableFlag(param.codes()[0], 1);
              } else {
                BarcodeScanner.MWBenableFlag(param.codes()[0], 1);
              }
            } else {
              return "102";
            }
            break;
          default:
            return "";
        }
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[2] && ranges[3] > param.ordinal()) {
      //Barcode Code Length Settings
      if (operation == ParamOperation.GET) {
        if (count > 0) {
          return "102";
        }
        // Reads values as [enabled, min, max], e.g. {1, 4, 20} gives "ON 4 20".
        return (values[0] == 1 ? "ON" : "OFF") + " " + values[1] + " " + values[2];
      } else if (operation == ParamOperation.SET) {
        if (count != -1 && count != 3) {
          return "102";
        }
        // Requires 2 <= min <= max <= 50, e.g. [1, 4, 20] passes, while [1, 30, 20] and [1, 1, 20]
        // return "102".
        if (params[1] < 2 || params[1] > 50 || params[2] < params[1] || params[2] > 50) {
          return "102";
        }
        if (params[0] == 1) {
          // When enabled, the minimum length is passed on; disabled, it is 0. Only the minimum is
          // sent to the library, and the maximum is kept in values alone.
          BarcodeScanner.MWBsetMinLength(param.codes()[0], params[1]);
        } else {
          BarcodeScanner.MWBsetMinLength(param.codes()[0], 0);
        }
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[3] && ranges[4] > param.ordinal()) {
      //Barcode Decoder Parameters
      if (operation == ParamOperation.GET) {
        if (count > 0) {
          return "102";
        }
        // Symbol orientation and effort report the cached values. The firmware version comes from
        // the base class field and cannot be set.
        switch (param) {
          case DECODER_1D_SYMBOLORIENTATION:
          case DECODER_EFFORT:
            return formatValues();
          case DEVICE_FIRMWARE_VER:
            return firmwareVersion;
          default:
            return "";
        }
      } else if (operation == ParamOperation.SET) {
        switch (param) {
          case DECODER_1D_SYMBOLORIENTATION:
            if (count != -1 && count != 1) {
              return "102";
            }
            // params[0] in 0 to 3 indexes directionValues, so the library receives the mapped
            // direction value rather than the raw index.
            if (params[0] >= 0 && 3 >= params[0]) {
              BarcodeScanner.MWBsetDirection(directionValues[params[0]]);
            } else {
              return "102";
            }
            break;
          case DECODER_EFFORT:
            if (count != -1 && count != 1) {
              return "102";
            }
            // The level is stored on the connector as well as sent to the library, so the
            // connector can apply it again later.
            if (params[0] >= 1 && 5 >= params[0]) {
              connector.scanLevel = params[0];
              BarcodeScanner.MWBsetLevel(params[0]);
            } else {
              return "102";
            }
            break;
          case DEVICE_FIRMWARE_VER:
            // The firmware version cannot be set, so this returns "101" instead of the "102" used
            // for bad arguments.
            return "101";
          default:
            return "";
        }
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[4] && ranges[5] > param.ordinal()) {
      //Scanner Settings
      if (operation == ParamOperation.GET) {
        // The first group of cases answers from the cached values; the rest read connector fields
        // or library state directly.
        switch (param) {
          case TRIGGER_TYPE:
          case LIGHT_AIMER:
          case LIGHT_AIMER_TIMEOUT:
          case IMAGE_FORMAT:
          case IMAGE_QUALITY:
          case IMAGE_SIZE:
          case DATA_RESULT_TYPE:
          case DEVICE_ID:
          case COM_DMCC_RESPONSE:
          case COM_DMCC_HEADER:
          case MULTICODE_ALLOW_REREAD:
          case FOCUS_FOCUSTIME:
          case DECODER_MAX_SCAN_TIMEOUT:
          case BEEP_GOOD:
            if (count > 0) {
              return "102";
            }
            return formatValues();
          case LIGHT_INTERNAL_ENABLE:
            if (count > 0) {
              return "102";
            }
            // Camera types other than 0 and 2 always report ON. For types 0 and 2, a running
            // camera reports the live torch, and a stopped one reports the state queued for the
            // next start.
            int cameraType = connector.cameraType;
            if (cameraType != 0 && cameraType != 2) {
              return "ON";
            }
            if (connector.started) {
              return connector.torchOn ? "ON" : "OFF";
            }
            return connector.torchOnStart ? "ON" : "OFF";
          case DEVICE_NAME:
            if (count > 0) {
              return "102";
            }
            // The name is built lazily from the device ID as "MX-" followed by its last six
            // characters, then kept in deviceName for later calls.
            if (TextUtils.isEmpty(deviceName) && BarcodeScanner.MWBgetDeviceID() != null) {
              deviceName = "MX-" + BarcodeScanner.MWBgetDeviceID()
                  .substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
            }
            return deviceName;
          case DEVICE_SERIAL_NUMBER:
            if (count > 0) {
              return "102";
            }
            return BarcodeScanner.MWBgetDeviceID() != null ? BarcodeScanner.MWBgetDeviceID() : "N/A";
          case DEVICE_TYPE:
            if (count > 0) {
              return "102";
            }
            return "MX-Mobile";
          case SYMBOL_MICROPDF417:
            if (count > 0) {
              return "102";
            }
            return isSubcodeActive(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
          case MULTICODE_NUMBER_OF_CODES:
            if (count > 0) {
              return "102";
            }
            return String.valueOf(connector.resultsPerBatch);
          case MULTICODE_ALLOW_PARTIAL:
            if (count > 0) {
              return "102";
            }
            return values[0] == 1 ? "ON" : "OFF";
          case MULTICODE_MAX_NUMBER_OF_CODES:
            // Unlike other GETs this one reads params[0] as a selector (0 total, 1 1D, 2
            // DataMatrix, 3 QR, 5 DotCode); 4 and other selectors return "102".
            if (count == -1 || count == 1) {
              switch (params[0]) {
                case 0:
                  return String.valueOf(connector.resultsPerBatch);
                case 1:
                  return String.valueOf(connector.oneDLimit);
                case 2:
                  return String.valueOf(connector.dataMatrixLimit);
                case 3:
                  return String.valueOf(connector.qrLimit);
                case 5:
                  return String.valueOf(connector.dotCodeLimit);
                default:
                  return "102";
              }
            } else {
              return "102";
            }
          case SYMBOL_TELEPEN:
            if (count > 0) {
              return "102";
            }
            return isCodeActive(param.codes()[0]) ? "ON" : "OFF";
          default:
            return "";
        }
      } else if (operation == ParamOperation.SET) {
        switch (param) {
          // The image settings only store a range-checked number on the connector for later use;
          // no library call is made here.
          case IMAGE_FORMAT:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 2) {
                return "102";
              } else {
                connector.imageFormat = params[0];
              }
            } else {
              return "102";
            }
            break;
          case IMAGE_QUALITY:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 100) {
                return "102";
              } else {
                connector.imageQuality = params[0];
              }
            } else {
              return "102";
            }
            break;
          case IMAGE_SIZE:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 3) {
                return "102";
              } else {
                connector.imageScaleFactor = params[0];
              }
            } else {
              return "102";
            }
            break;
          case DATA_RESULT_TYPE:
            // Bit i switches output i: read string, XML result, XML statistics, image, SVG, ...
            if (count != -1 && count != 1 || params[0] < 0 || params[0] > 255) {
              return "102";
            }
            // Bit i of params[0] sets outputEnabled[i], e.g. 5 (binary 101) turns outputs 0 and 2
            // on and every other one off.
            for (int i = 0; i < connector.outputEnabled.length; i++) {
              connector.outputEnabled[i] = (params[0] >> i & 1) == 1;
            }
            break;
          case DEVICE_ID:
            // Only the argument count is checked; the number itself is kept in values alone.
            if (count != -1 && count != 1) {
              return "102";
            }
            break;
          case DEVICE_SERIAL_NUMBER:
            return "101";
          case DEVICE_TYPE:
            return "101";
          case DEVICE_NAME:
            // With no count given, the name is reset to the default derived from the device ID, or
            // "" without one, and values is left unchanged; an explicit name returns "101".
            if (count == -1) {
              if (BarcodeScanner.MWBgetDeviceID() != null) {
                deviceName = ("MX-" + BarcodeScanner.MWBgetDeviceID()
                    .substring(BarcodeScanner.MWBgetDeviceID().length() - 6));
              } else {
                deviceName = "";
              }
              return "";
            } else {
              return "101";
            }
          case TRIGGER_TYPE:
            if (count == -1 || count == 1) {
              // Only trigger modes 2 and 5 are accepted; anything else returns "102".
              if (params[0] == 2 || params[0] == 5) {
                connector.triggerMode = params[0];
              } else {
                return "102";
              }
            } else {
              return "102";
            }
            break;
          case LIGHT_AIMER:
            // The aimer setting and its timeout are only range-checked; the number is kept in
            // values and nothing else changes.
            if (count == -1 || count == 1) {
              if (params[0] != 0 && params[0] != 1) {
                return "102";
              }
            } else {
              return "102";
            }
            break;
          case LIGHT_AIMER_TIMEOUT:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 600) {
                return "102";
              }
            } else {
              return "102";
            }
            break;
          case COM_DMCC_RESPONSE:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 2) {
                return "102";
              } else {
                connector.idPrefixMode = params[0];
              }
            } else {
              return "102";
            }
            break;
          case COM_DMCC_HEADER:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 2) {
                return "102";
              } else {
                connector.resultFormat = params[0];
              }
            } else {
              return "102";
            }
            break;
          case LIGHT_INTERNAL_ENABLE:
            if (count == -1 || count == 1) {
              // Only camera types 0 and 2 act. When running, the torch is switched through
              // setTorchDelayed; when stopped, the request is kept in torchOnStart. Other types
              // accept the call without a change, and values is still updated.
              int cameraType = connector.cameraType;
              if (cameraType == 0 || cameraType == 2) {
                if (connector.started) {
                  connector.setTorchDelayed(params[0] == 1);
                } else {
                  connector.torchOnStart = params[0] == 1;
                }
              }
            } else {
              return "102";
            }
            break;
          case MULTICODE_NUMBER_OF_CODES:
            // Sets the overall batch size, then lowers any per-symbology limit above it, e.g. a
            // new total of 5 with qrLimit 8 leaves qrLimit 5. Flag 256 on code 0 is enabled only
            // when more than one code is allowed.
            if (count == -1 || count == 1) {
              if (params[0] < 1 || params[0] > 255) {
                return "102";
              } else {
                connector.resultsPerBatch = params[0];
                if (connector.oneDLimit > params[0]) {
                  connector.oneDLimit = params[0];
                }
                if (connector.dataMatrixLimit > params[0]) {
                  connector.dataMatrixLimit = params[0];
                }
                if (connector.qrLimit > params[0]) {
                  connector.qrLimit = params[0];
                }
                if (connector.dotCodeLimit > params[0]) {
                  connector.dotCodeLimit = params[0];
                }

                if (params[0] > 1) {
                  BarcodeScanner.MWBenableFlag(0, 256);
                } else {
                  BarcodeScanner.MWBdisableFlag(0, 256);
                }
              }
            } else {
              return "102";
            }
            break;
          case MULTICODE_ALLOW_PARTIAL:
            if (count == -1 || count == 1) {
              connector.batchMode = params[0] == 1;
            } else {
              return "102";
            }
            break;
          case MULTICODE_MAX_NUMBER_OF_CODES:
            // Takes [selector, limit] with the limit in 0 to 255; [0, 0] is refused, so the
            // overall total never drops to zero here. Selector 4 passes the range check but
            // reaches the default case and returns "102".
            if (count == -1 || count == 2) {
              if (params[0] < 0 || params[0] > 5
                  || params[1] < 0 || params[1] > 255
                  || (params[0] == 0 && params[1] == 0)) {
                return "102";
              }

              // Selector 0 behaves like MULTICODE_NUMBER_OF_CODES. Selectors 1, 2, 3 and 5 set one
              // per-symbology limit, which may not exceed resultsPerBatch: with a total of 5, [2,
              // 3] sets dataMatrixLimit to 3, while [2, 7] returns "104".
              switch (params[0]) {
                case 0:
                  connector.resultsPerBatch = params[1];
                  if (connector.oneDLimit > params[1]) {
                    connector.oneDLimit = params[1];
                  }
                  if (connector.dataMatrixLimit > params[1]) {
                    connector.dataMatrixLimit = params[1];
                  }
                  if (connector.qrLimit > params[1]) {
                    connector.qrLimit = params[1];
                  }
                  if (connector.dotCodeLimit > params[1]) {
                    connector.dotCodeLimit = params[1];
                  }

                  if (params[1] > 1) {
                    BarcodeScanner.MWBenableFlag(0, 256);
                  } else {
                    BarcodeScanner.MWBdisableFlag(0, 256);
                  }
                  break;
                case 1:
                  if (params[1] <= connector.resultsPerBatch) {
                    connector.oneDLimit = params[1];
                  } else {
                    return "104";
                  }
                  break;
                case 2:
                  if (params[1] <= connector.resultsPerBatch) {
                    connector.dataMatrixLimit = params[1];
                  } else {
                    return "104";
                  }
                  break;
                case 3:
                  if (params[1] <= connector.resultsPerBatch) {
                    connector.qrLimit = params[1];
                  } else {
                    return "104";
                  }
                  break;
                case 5:
                  if (params[1] <= connector.resultsPerBatch) {
                    connector.dotCodeLimit = params[1];
                  } else {
                    return "104";
                  }
                  break;
                default:
                  return "102";
              }
            } else {
              return "102";
            }
            break;
          case FOCUS_FOCUSTIME:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 10) {
                return "102";
              } else {
                // The setting is in seconds and stored in milliseconds, e.g. 3 becomes 3000, as
                // the preview's autofocus delay.
                CameraPreview.autoFocusDelay = params[0] * 1000;
              }
            } else {
              return "102";
            }
            break;
          case DECODER_MAX_SCAN_TIMEOUT:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 120) {
                return "102";
              } else {
                // Seconds in, milliseconds stored, e.g. 30 becomes 30000; 0 is allowed.
                connector.scanTimeoutMs = params[0] * 1000;
              }
            } else {
              return "102";
            }
            break;
          case MULTICODE_ALLOW_REREAD:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 100) {
                return "102";
              } else {
                connector.duplicateWindow = params[0];
              }
            } else {
              return "102";
            }
            break;
          case BEEP_GOOD:
            if (count == -1 || count == 2) {
              // Two arguments: a count from 0 to 3 and a mode from 0 to 2, each stored on the
              // connector.
              if (params[0] < 0 || params[0] > 3
                  || params[1] < 0 || params[1] > 2) {
                return "102";
              } else {
                connector.beepCount = params[0];
                connector.beepMode = params[1];
              }
            } else {
              return "102";
            }
            break;
          case SYMBOL_TELEPEN:
            if (count == -1 || count == 1) {
              // Switches the whole code rather than a subcode or flag, the same way the
              // code-selection band does.
              if (params[0] == 1) {
                BarcodeScanner.MWBenableCode(param.codes()[0]);
              } else {
                BarcodeScanner.MWBdisableCode(param.codes()[0]);
              }
            } else {
              return "102";
            }
            break;
          case SYMBOL_MICROPDF417:
            if (count == -1 || count == 1) {
              // Goes through setSubcodeEnabled, so the parent code follows when it is listed in
              // codesWithSubcodes.
              setSubcodeEnabled(param.codes()[0], param.codes()[1], params[0] == 1);
            } else {
              return "102";
            }
            break;
          default:
            return "";
        }
      } else if (operation == ParamOperation.OTHER) {
        //Scanner commands
        switch (param) {
          // These commands are not carried out through this controller; both always reply "501".
          case TRIGGER:
          case BEEP:
            return "501";
          default:
            return "";
        }
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[5] && ranges[6] > param.ordinal()) {
      //Preview and Scanning Settings
      if (operation == ParamOperation.GET) {
        switch (param) {
          case CAMERA_ZOOM:
          case CAMERA_ZOOM_PERCENT:
          case DECODER_THREADS_USED:
          case DECODER_CENTERING_WINDOW:
          case DECODER_REREAD_TIME:
            if (count > 0) {
              return "102";
            }
            return formatValues();
          case DECODER_ROI_PERCENT:
            // Needs a preview controller. Arrays.toString gives e.g. "[10, 80, 20, 70]", and the
            // regex strips commas and brackets, leaving "10 80 20 70".
            if (count <= 0 && connector.previewController != null) {
              return Arrays.toString(connector.previewController.getScanRegion(connector.scanRectInPercent))
                  .replaceAll("[,\\]\\[]", "");
            }
            return "102";
          case DATABAR_GROUP:
          case SYMBOL_4STATE_AUS:
            if (count > 0) {
              return "102";
            }
            return isSubcodeActive(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
          case SYMBOL_C39_CONVERT_TO_C32:
            if (count > 0) {
              return "102";
            }
            return isFlagSet(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
          case DECODER_DISPLAY_TARGET:
          case DECODER_USE_CENTERING:
          case DECODER_TARGET_DECODING:
            if (count > 0) {
              return "102";
            }
            return values[0] == 1 ? "ON" : "OFF";
          default:
            return "";
        }
      } else if (operation == ParamOperation.SET) {
        switch (param) {
          case CAMERA_ZOOM:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 2) {
                return "102";
              } else {
                // This case and the zoom-percent case store values themselves and return before
                // the shared assignment at the end, so the zoom button is refreshed with the new
                // values already in place.
                connector.zoomLevel = params[0];
                values = params;
                connector.refreshZoomButton();
                return "";
              }
            } else {
              return "102";
            }
          case CAMERA_ZOOM_PERCENT:
            if (count == -1 || count == 2) {
              // Both percentages must be between 100 and 1000, and the first may not exceed the
              // second, e.g. [150, 300] passes and [300, 150] does not.
              if (params[0] < 100 || params[0] > 1000
                  || params[1] < 100 || params[1] > 1000
                  || params[0] > params[1]) {
                return "102";
              } else {
                connector.zoomLevel1Percent = params[0];
                connector.zoomLevel2Percent = params[1];
                values = params;
                connector.updateZoomLimits();
                connector.refreshZoomButton();
                return "";
              }
            } else {
              return "102";
            }
          case DECODER_ROI_PERCENT:
            if ((count == -1 || count == 4) && connector.previewController != null) {
              // The overlay limits are fetched again on every call, so the pixel checks use the
              // current preview geometry.
              connector.scanBounds = connector.previewController.getScanBounds();

              boolean inPercent = connector.scanRectInPercent;
              // Percent bounds apply in percent mode, otherwise the overlay's limits
              int minLeft = inPercent ? 0 : connector.scanBounds[0];
              int minTop = inPercent ? 0 : connector.scanBounds[2];
              int maxLeft = inPercent ? 95 : params[1];
              int maxTop = inPercent ? 95 : params[3];
              int minRight = inPercent ? 5 : params[0] + 64;
              int minBottom = inPercent ? 5 : params[2] + 64;
              int maxRight = inPercent ? 100 - params[0] : connector.scanBounds[1];
              int maxBottom = inPercent ? 100 - params[2] : connector.scanBounds[3];

              // A percent request clears the alignment requirement on the shared connector, and it
              // stays cleared for later calls until something sets it again.
              if (inPercent) {
                connector.roiAlignmentRequired = false;
              }

              // Percent example: [10, 80, 20, 70] passes because 10 < 95, 5 <= 80 <= 90, 20 < 95
              // and 5 <= 70 <= 80. In pixel mode, params[1] must be at least params[0] + 64 and
              // params[3] at least params[2] + 64, all within scanBounds.
              if (params[0] >= minLeft && params[0] < maxLeft
                  && params[1] >= minRight && params[1] <= maxRight
                  && params[2] >= minTop && params[2] < maxTop
                  && params[3] >= minBottom && params[3] <= maxBottom) {
                // When alignment is required, params[0] and params[1] must be multiples of 8, and
                // params[2] and params[3] multiples of 4, e.g. 12 for params[0] fails.
                if (connector.roiAlignmentRequired) {
                  if (params[0] % 8 != 0 || params[1] % 8 != 0
                      || params[2] % 4 != 0 || params[3] % 4 != 0) {
                    return "102";
                  }
                }

                // Breaking here, instead of returning, lets the shared assignment at the end store
                // the accepted rectangle in values.
                connector.previewController.applyCustomRect(params, inPercent, true);
                break;
              }
            }
            // Reached by a wrong count, a missing preview controller or any failed bound.
            return "102";
          case DECODER_CENTERING_WINDOW:
            if (count == -1 || count == 4) {
              // The centre coordinates may be 0 to 100, but the width and height must be at least
              // 1.
              if (params[0] < 0 || params[0] > 100
                  || params[1] < 0 || params[1] > 100
                  || params[2] < 1 || params[2] > 100
                  || params[3] < 1 || params[3] > 100) {
                return "102";
              } else {
                connector.targetCenterX = params[0];
                connector.targetCenterY = params[1];
                connector.targetWidth = params[2];
                connector.targetHeight = params[3];

                // The new window is only pushed to the preview while target decoding is on;
                // otherwise it is just stored for later use.
                if (connector.targetLocationEnabled) {
                  if (connector.previewController != null) {
                    connector.previewController.updateTargetRect();
                  }
                }
              }
            } else {
              return "102";
            }
            break;
          case DECODER_TARGET_DECODING:
            if (count == -1 || count == 1) {
              if (params[0] == 1) {
                connector.targetLocationEnabled = true;
                if (connector.previewController != null) {
                  connector.previewController.updateTargetRect();
                }
              } else {
                connector.targetLocationEnabled = false;
                // A zero rectangle is sent so that the library stops using the previous target
                // area.
                BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
              }
            } else {
              return "102";
            }
            break;
          case DECODER_REREAD_TIME:
            if (count == -1 || count == 1) {
              if (params[0] < 0 || params[0] > 10000) {
                return "102";
              } else {
                connector.rereadTime = params[0];
                // rereadTime keeps the full value, but the library receives params[0] / 1000 with
                // integer division, e.g. 2500 gives 2 and 999 gives 0.
                BarcodeScanner.MWBsetDuplicatesTimeout(params[0] / 1000);
              }
            } else {
              return "102";
            }
            break;
          case DECODER_DISPLAY_TARGET:
            if (count == -1 || count == 1) {
              connector.showTarget = params[0] == 1;
            } else {
              return "102";
            }
            break;
          case DECODER_USE_CENTERING:
            if (count == -1 || count == 1) {
              connector.targetLocationStyleH = params[0] == 1;

              if (connector.targetLocationEnabled) {
                if (connector.previewController != null) {
                  connector.previewController.updateTargetRect();
                }
              }
            } else {
              return "102";
            }
            break;
          case DATABAR_GROUP:
          case SYMBOL_4STATE_AUS:
            if (count == -1 || count == 1) {
              setSubcodeEnabled(param.codes()[0], param.codes()[1], params[0] == 1);
            } else {
              return "102";
            }
            break;
          case SYMBOL_C39_CONVERT_TO_C32:
            if (count == -1 || count == 1) {
              if (params[0] == 1) {
                BarcodeScanner.MWBenableFlag(param.codes()[0], param.codes()[1]);
              } else {
                BarcodeScanner.MWBdisableFlag(param.codes()[0], param.codes()[1]);
              }
            } else {
              return "102";
            }
            break;
          case DECODER_THREADS_USED:
            if (count == -1 || count == 1) {
              // The upper limit is maxDecoderThreads from the base class, not a fixed number.
              if (params[0] < 1 || params[0] > maxDecoderThreads) {
                return "102";
              } else {
                connector.scanThreads = params[0];
              }
            } else {
              return "102";
            }
            break;
          default:
            return "";
        }
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[6] && param.ordinal() < ranges[7]) {
      //Quiet Zone, Verification and QR Parameters
      if (operation == ParamOperation.GET) {
        if (count > 0) {
          return "102";
        }
        switch (param) {
          case C25_QZ_SIZE:
          case CODABAR_QZ_SIZE:
          case I205_QZ_SIZE:
          case MSI_QZ_SIZE:
          case C11_QZ_SIZE:
          case C39_QZ_SIZE:
          case C128_QZ_SIZE:
            // Quiet zone sizes and verification modes are read from the library each time rather
            // than from values.
            return String.valueOf(BarcodeScanner.MWBgetParam(param.codes()[0], param.codes()[1]));
          case QR_MODEL2:
          case QR_MICRO:
            return isSubcodeActive(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
          case TELEPEN_VERIFICATION:
          case C11_VERIFICATION:
          case C128_VERIFICATION:
          case C25_VERIFICATION:
          case C93_VERIFICATION:
          case C39_VERIFICATION:
          case CODABAR_VERIFICATION:
          case I2O5_VERIFICATION:
          case UPC_EAN_VERIFICATION:
          case MSI_VERIFICATION:
          case DATABAR_VERIFICATION:
            // Only a library value of exactly 1 reports ON; any other value reports OFF.
            return BarcodeScanner.MWBgetParam(param.codes()[0], param.codes()[1]) == 1
                ? "ON" : "OFF";
          case TELEPEN_FORCE_NUMERIC:
            return isFlagSet(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
          default:
            return "";
        }
      } else if (operation == ParamOperation.SET) {
        if (count != -1 && count != 1) {
          return "102";
        }
        switch (param) {
          case C25_QZ_SIZE:
          case CODABAR_QZ_SIZE:
          case I205_QZ_SIZE:
          case MSI_QZ_SIZE:
          case C11_QZ_SIZE:
          case C39_QZ_SIZE:
          case C128_QZ_SIZE:
            if (params[0] < 0 || params[0] > 100) {
              return "102";
            } else {
              BarcodeScanner.MWBsetParam(param.codes()[0], param.codes()[1], params[0]);
            }
            break;
          case QR_MODEL2:
          case QR_MICRO:
            setSubcodeEnabled(param.codes()[0], param.codes()[1], params[0] == 1);
            break;
          case TELEPEN_VERIFICATION:
          case C11_VERIFICATION:
          case C128_VERIFICATION:
          case C25_VERIFICATION:
          case C93_VERIFICATION:
          case C39_VERIFICATION:
          case CODABAR_VERIFICATION:
          case I2O5_VERIFICATION:
          case UPC_EAN_VERIFICATION:
          case MSI_VERIFICATION:
          case DATABAR_VERIFICATION:
            // Any argument other than 1 is stored as 0, so the library only ever receives 0 or 1
            // here.
            int mode;
            if (params[0] == 1) {
              mode = 1;
            } else {
              mode = 0;
            }
            BarcodeScanner.MWBsetParam(param.codes()[0], param.codes()[1], mode);
            break;
          case TELEPEN_FORCE_NUMERIC:
            if (params[0] == 1) {
              BarcodeScanner.MWBenableFlag(param.codes()[0], param.codes()[1]);
            } else {
              BarcodeScanner.MWBdisableFlag(param.codes()[0], param.codes()[1]);
            }
            break;
          default:
            return "";
        }
      } else {
        return "";
      }
    } else if (param.ordinal() >= ranges[7]) {
      //Symbology Parameters
      if (operation == ParamOperation.GET) {
        if (count > 0) {
          return "102";
        }
        // Code size ranges and the thread limit report the cached values; the C11 and MSI check
        // characters report only values[0], not library flags.
        switch (param) {
          case C11_CODESIZE_RANGE:
          case C25_CODESIZE_RANGE:
          case C39_CODESIZE_RANGE:
          case C128_CODESIZE_RANGE:
          case MSI_CODESIZE_RANGE:
          case CODABAR_CODESIZE_RANGE:
          case DATABAR_CODESIZE_RANGE:
          case DECODER_MAX_THREADS:
            return formatValues();
          case VIBRATION_GOOD:
          case C11_CHKCHAR:
          case MSI_CHKCHAR:
            return values[0] == 1 ? "ON" : "OFF";
          case C25_CHKCHAR:
          case COOP_CHKCHAR:
          case IATA_CHKCHAR:
          case MATRIX_CHKCHAR:
          case INVERTED_CHKCHAR:
            return isFlagSet(param.codes()[0], param.codes()[1]) ? "ON" : "OFF";
          default:
            return "";
        }
      } else if (operation == ParamOperation.SET) {
        // One argument is the rule; C11_CHKCHAR and MSI_CHKCHAR also accept two, the switch and a
        // variant index used when enabling.
        if (count != -1 && count != 1 && !(count == 2 && (param == ParamId.C11_CHKCHAR || param == ParamId.MSI_CHKCHAR))) {
          return "102";
        }
        switch (param) {
          case VIBRATION_GOOD:
            // Only the connector flag changes; the vibration itself is handled wherever
            // vibrateEnabled is read.
            connector.vibrateEnabled = (params[0] == 1);
            break;
          case C11_CHKCHAR:
            if (params[0] == 1) {
              // params[1] picks the checksum variant. Enabling does not clear the other variants
              // first, unlike disabling.
              BarcodeScanner.MWBenableFlag(param.codes()[0], c11ChecksumFlags[params[1]]);
            } else {
              disableFlags(param.codes()[0], c11ChecksumFlags);
            }
            break;
          case MSI_CHKCHAR:
            if (params[0] == 1) {
              // params[1] indexes msiChecksumFlags as in the C11 case; disabling clears every MSI
              // variant.
              BarcodeScanner.MWBenableFlag(param.codes()[0], msiChecksumFlags[(params[1])]);
            } else {
              disableFlags(param.codes()[0], msiChecksumFlags);
            }
            break;
          case C25_CHKCHAR:
          case COOP_CHKCHAR:
          case IATA_CHKCHAR:
          case MATRIX_CHKCHAR:
          case INVERTED_CHKCHAR:
            // These check-character options map directly to one flag of one code, taken from
            // codes().
            if (params[0] == 1) {
              BarcodeScanner.MWBenableFlag(param.codes()[0], param.codes()[1]);
            } else {
              BarcodeScanner.MWBdisableFlag(param.codes()[0], param.codes()[1]);
            }
            break;
          default:
            return "";
        }
      } else {
        return "";
      }
    } else {
      return "";
    }
    // Only an accepted SET that breaks out of its switch gets here, so a rejected request never
    // replaces the cached values.
    values = params;

    return "";
  }

  /**
   * The subcode is switched first. For codes in codesWithSubcodes, enabling a subcode also enables
   * the parent, while disabling one turns the parent off only once no subcode is active, e.g. with
   * two subcodes on, disabling one keeps the code enabled.
   */
  public void setSubcodeEnabled(final int code, final int subcode, final boolean enabled) {
    if (enabled) {
      BarcodeScanner.MWBenableSubcode(code, subcode);
    } else {
      BarcodeScanner.MWBdisableSubcode(code, subcode);
    }
    if (codesWithSubcodes.contains(code)) {
      if (enabled) {
        BarcodeScanner.MWBenableCode(code);
      } else if (BarcodeScanner.MWBgetActiveSubcodes(code) == 0) {
        BarcodeScanner.MWBdisableCode(code);
      }
    }
  }


  /**
   * Call once the connector is set up, since each saved value is replayed through accessParam and
   * changes connector fields and library state.
   */
  void loadFromPreferences(SharedPreferences prefs) {
    if (param == ParamId.MULTICODE_MAX_NUMBER_OF_CODES) {
      // Keys _0, _1, _2, _3 and _5 are read in that order. _0 restores the total first, so the
      // per-symbology limits are checked against it; selector 4 is never saved.
      for (int i = 0; i <= 5; i++) {
        if (i == 4) {
          continue;
        }

        // Each saved string already has the form "selector limit", so it splits straight into the
        // two SET arguments.
        final String settings = prefs.getString(param.key() + "_" + i, null);
        parseAndApply(settings);
      }
    } else {
      final String settings = prefs.getString(param.key(), null);
      // The device name is saved as its text ("MX-..."), not as numbers.
      if (param == ParamId.DEVICE_NAME) {
        deviceName = settings;
      } else {
        parseAndApply(settings);
      }
    }
  }

  /**
   * Mask test on the library's flags for the code: true only when every bit of flag is set.
   */
  public final boolean isFlagSet(int code, int flag) {
    return (BarcodeScanner.MWBgetFlags(code) & flag) == flag;
  }

  /**
   * Uses apply(), so the change takes effect in the in-memory preferences at once and is written
   * to storage in the background.
   */
  void saveToPreferences(SharedPreferences prefs) {

    // DEVICE_NAME saves its text, which loadFromPreferences reads back without parsing; every
    // other setting saves formatValues.
    String value = ParamId.DEVICE_NAME.key().equals(param.key()) ? deviceName
        : formatValues();
    SharedPreferences.Editor editor;

    if (param == ParamId.MULTICODE_MAX_NUMBER_OF_CODES) {
      // The limits are saved from the connector's live fields, not from values, because one
      // controller holds all five. Each entry is written as "selector limit", e.g. "3 4" for a QR
      // limit of 4.
      editor = prefs.edit()
          .putString(param.key() + "_0",
              "0 " + connector.resultsPerBatch)
          .putString(param.key() + "_1",
              "1 " + connector.oneDLimit)
          .putString(param.key() + "_2",
              "2 " + connector.dataMatrixLimit)
          .putString(param.key() + "_3",
              "3 " + connector.qrLimit)
          .putString(param.key() + "_5",
              "5 " + connector.dotCodeLimit);
    } else {
      editor = prefs.edit()
          .putString(param.key(), value);
    }
    // Both branches build a single editor, so each call makes one write.
    editor.apply();
  }
}
