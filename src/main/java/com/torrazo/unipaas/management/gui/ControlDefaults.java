/*
 * Supplies the default value of a GUI property as a string for a host (task, form or control) and
 * wraps it in a Property when there is one. createControlInfo calls getDefaultValue, which asks
 * resolveFlag first when the owner is 'T'. For a 'C' owner it then applies the fixed-default
 * filter, and otherwise picks the value from a large switch on the property id. Many results go
 * through evaluateDefault, which formats them with a numeric picture bound to the host's task.
 * Others are returned as raw strings, and a null result means no property is created.
 */
package com.torrazo.unipaas.management.gui;

import static com.torrazo.unipaas.gui.GuiEnums.ControlType.*;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.DataConstants;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.unipaas.gui.GuiEnums.MeasureUnit;

public class ControlDefaults {
  /**
   * Formats value through FieldFormatter using a numeric Picture with the mask "3", the host's
   * task id and the default pad option. Only the value differs between callers.
   */
  private static String evaluateDefault(GuiHost host, String value) {
    Picture picture = new Picture("3", DataTypes.FieldType.NUMERIC, host.getTaskIsn());
    return FieldFormatter.getInstance().formatValueWithPad(value, "", picture, host.getTaskIsn(),
        DataConstants.DEFAULT_PAD_OPTION);

  }

  /**
   * Gives fixed defaults for 'T' owners: "1" for the listed ids and "0" for 496, with cond set
   * true. For any other id it sets cond false and returns null, so the caller falls through to the
   * general rules.
   */
  public static String resolveFlag(int propId, char context, GuiHost input, Ref<Boolean> cond) {
    String ret = null;
    // Set true up front so that only the default branch needs to clear it.
    cond.value = Boolean.TRUE;
    switch (propId) {
      case 446:
      case 486:
      case 592:
      case 488:
      case 489:
      case 490:
      case 491:
        ret = "1";
        break;
      case 496:
        ret = "0";
        break;
      default:
        cond.value = Boolean.FALSE;
        break;
    }
    return ret;
  }

  /**
   * The code casts without checking, so when owner is 'C' input must be a ControlBase, and when
   * owner is 'F' in the 51 group it must be a GuiForm. A null result means this owner has no
   * default for prop.
   */
  public static String getDefaultValue(int prop, char owner, GuiHost input) {
    String ret;
    Ref<Boolean> cond = new Ref<Boolean>(false);
    if (owner == 'T') {
      ret = resolveFlag(prop, owner, input, cond);
      // A 'T' owner whose id resolveFlag does not know goes on to the general switch below.
      if (cond.value)
        return ret;
    } else
      ret = null;
    // fixed-default controls only get defaults for a few properties
    if ((owner == 'C') && ((ControlBase)input).isFixedDefault() && (prop != 53) && 
    		(prop != 269) && 
    		(prop != 315) &&
        (prop != 656) && 
        (prop != 61) &&
        (prop != 62))
      return null;
    // ret is null here on every path, so a case that only breaks yields null.
    switch (prop) {
      case 19:
      case 42:
      case 356:
      case 408:
      case 676:
        ret = "";
        break;
      case 20:
      case 43:
      case 45:
      case 56:
      case 57:
      case 58:
      case 88:
      case 116:
      case 157:
      case 183:
      case 200:
      case 206:
      case 234:
      case 247:
      case 248:
      case 256:
      case 257:
      case 303:
      case 306:
      case 314:
      case 441:
      case 442:
      case 465:
      case 476:
      case 478:
      case 487:
      case 573:
      case 671:
        // These ids have no default: ret stays null and createControlInfo creates no property.
        break;
      case 21:
      case 22:
      case 25:
      case 34:
      case 35:
      case 68:
      case 132:
      case 258:
      case 290:
      case 419:
      case 461:
        // A formatted zero, unlike the raw "0" cases further down.
        ret = evaluateDefault(input, "0");
        break;
      case 26:
      case 27:
      case 53:
      case 61:
      case 62:
      case 77:
      case 216:
      case 249:
      case 250:
      case 267:
      case 312:
      case 315:
      case 360:
      case 396:
      case 433:
      case 456:
        ret = "1";
        break;
      case 28:
      case 29:
      case 52:
      case 60:
      case 71:
      case 73:
      case 74:
      case 78:
      case 85:
      case 130:
      case 134:
      case 189:
      case 252:
      case 253:
      case 286:
      case 390:
      case 392:
      case 472:
      case 482:
      case 572:
      case 656:
      case 658:
        ret = "0";
        break;
      case 33:
      case 50:
      case 65:
      case 67:
      case 87:
      case 156:
      case 275:
      case 317:
      case 318:
      case 362:
      case 391:
      case 395:
      case 411:
      case 448:
      case 481:
        ret = evaluateDefault(input, "1");
        break;
      case 51:
      case 663:
      case 665:
      case 667:
      case 677:
        ret = evaluateDefault(input, "1");
        // Example: an image button owner gets a formatted "0" and any other control a formatted
        // "1". The break skips the form check below.
        if (owner == 'C') {
          ControlBase control = (ControlBase) input;
          if (control.getControlType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON && control.isImageButton())
            ret = evaluateDefault(input, "0");
          break;
        }
        // For a form owner, an MDI frame gets a formatted "0". Other forms and other owners keep
        // the formatted "1".
        if (owner == 'F' && ((GuiForm) input).isMdiFrame())
          ret = evaluateDefault(input, "0");
        break;
      case 63:
        // Only combo, radio and checkbox controls get a value. Other control types and other
        // owners get null.
        if (owner == 'C') {
          ControlBase control = (ControlBase) input;
          switch (control.getControlType()) {
            case CTRL_TYPE_COMBO:
              ret = evaluateDefault(input, "2");
              break;
            case CTRL_TYPE_RADIO:
            case CTRL_TYPE_CHECKBOX:
              ret = evaluateDefault(input, "3");
              break;
            default:
              break;
          }
        }
        break;
      case 64:
      case 313:
      case 455:
        ret = evaluateDefault(input, "2");
        break;
      case 89:
        ret = evaluateDefault(input, "2");
        break;
      case 269:
        // Only controls get a value here, "1" for plain controls and "0" otherwise. Other owners
        // get null.
        if (owner == 'C') {
          ControlBase control = (ControlBase) input;
          if (control.isPlainControl())
            ret = "1";
          else
            ret = "0";
        }
        break;
      case 288:
        ret = evaluateDefault(input, Integer.toString(GuiEnums.SelectionMode.SINGLE.getValue()));
        break;
      case 358:
        ret = evaluateDefault(input, "6");
        break;
      case 409:
        ret = evaluateDefault(input, "4");
        break;
      case 443:
      case 444:
      case 445:
        ret = evaluateDefault(input, "0");
        break;
      case 452:
      case 679:
        ret = "0";
        // Non-control owners keep "0". Among controls only the text, table, list, tree and browser
        // types get "1", and a subform gets "0" on both of its paths.
        if (owner == 'C') {
          ControlBase control = (ControlBase) input;
          switch (control.getControlType()) {
            case CTRL_TYPE_SUBFORM: {
              if (control.getForm().isFrameSet()) {
                Object targetControl = control.getTarget();
                if (targetControl instanceof ControlBase) {
                  ControlBase casted = (ControlBase) targetControl;
                  if (casted.getControlType() == GuiEnums.ControlType.CTRL_TYPE_FRAME_SET) {
                    return "0";
                  }
                }
              }
              ret = "0";
              break;
            }
            case CTRL_TYPE_TEXT:
            case CTRL_TYPE_TABLE:
            case CTRL_TYPE_LIST:
            case CTRL_TYPE_TREE:
            case CTRL_TYPE_BROWSER:
              ret = "1";
              break;
            default:
              break;
          }
        }
        break;
      case 604:
        // The enum's string form, not passed through evaluateDefault.
        ret = MeasureUnit.PHYSICAL.toString();
        break;
      case 659:
      case 673:
      case 674:
        ret = evaluateDefault(input, "1");
        break;
      case 660:
      case 661:
      case 662:
      case 664:
      case 666:
      case 668:
      case 670:
      case 683:
        ret = evaluateDefault(input, "0");
        break;
      default:
        // An id missing from every case fails the assertion. If that call returns, the result is
        // null.
        GeneralUtils.assertTrue(false);
        break;
    }
    return ret;
  }

  public static Property createControlInfo(int id, char context, GuiHost input) {
    Property ret;
    // A non-null default is wrapped in a Property for this host and context; null means no
    // property.
    String value = getDefaultValue(id, context, input);
    if (value != null)
      ret = new Property(id, input, context, value);
    else
      ret = null;
    return ret;
  }
}
