/*
 * Installs, when constructed, a handler in each callback slot of Log, so that GUI events arriving
 * there become events queued on ClientManager's action manager, or are answered from forms,
 * controls and the menu builder. Handlers cast the incoming ClientControl to GuiForm and Control
 * to ControlBase, and most print and swallow exceptions so a failure does not reach whoever fired
 * the callback. The Log fields are static, so creating a second binder replaces the callbacks of
 * the first.
 */
package com.torrazo.unipaas;

import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.unipaas.gui.MenuEntity;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.util.ActionParams;
import com.torrazo.util.GeneralUtils;

public abstract class UnipaasEventBinder {

    /**
     * Callbacks are installed before initialize, so initialize can rely on them; initialize runs
     * during this base constructor, before a subclass's field initializers and constructor body.
     */
    public UnipaasEventBinder() {
        bindCallbacks();
        initialize();
    }

    protected abstract void initialize();

    /**
     * Each anonymous class forwards to a method of this object, so Log's static fields keep this
     * binder reachable.
     */
    private void bindCallbacks() {
        Log.closeFormCallback = new Log.CloseFormCallback() {
            @Override
            public boolean onCloseForm(ClientControl ctrl) {
                return canCloseForm(ctrl);
            }
        };

        Log.actionCallback = new Log.ActionCallback() {
            @Override
            public boolean onAction(ClientControl ctrl, Control source, GuiEnums.KeyModifier modifier,
                               int key, int special, int special2, String text, ActionParams actionParams,
                               boolean keyFlag, String selectedIndex, boolean modifierFlag) {
                try {
                    handleAction(ctrl, source, modifier, key, special, special2, text, actionParams, keyFlag,
                            selectedIndex, modifierFlag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The callback answers false whatever handleAction returns, also after a caught
                // failure.
                return false;
            }
        };

        Log.event544Callback = new Log.Event544Callback() {
            @Override
            public void onEvent(Control ctrl) {
                try {
                    handleEvent544(ctrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Log.dataEventCallback = new Log.DataEventCallback() {
            @Override
            public void onDataEvent(ClientControl ctrl, Control source, Object[] data, boolean valueChanged,
                                    int special) {
                try {
                    handleDataEvent(ctrl, source, data, valueChanged, special);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Log.resolveTargetCallback = new Log.ResolveTargetCallback() {
            @Override
            public MenuEntity resolve(Object obj) {
                try {
                    return resolveTarget(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failing lookup answers null, the same answer as for an object with no context
                // menu.
                return null;
            }
        };

        Log.currentItemCallback = new Log.CurrentItemCallback() {
            @Override
            public MenuEntity getItem(Object itemOrTask) {
                try {
                    return getCurrentItem(itemOrTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        Log.nextItemCallback = new Log.NextItemCallback() {
            @Override
            public MenuEntity getItem(Object itemOrTask) {
                try {
                    return getNextItem(itemOrTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        Log.formEventCallback = new Log.FormEventCallback() {
            @Override
            public void onFormEvent(Menu2 item, ClientControl ctrl, boolean flag) {
                // Not wrapped in a try, so exceptions from dispatchEvent reach the caller of the
                // callback.
                handleFormEvent(item, ctrl, flag);
            }
        };

        Log.stringEventCallback = new Log.StringEventCallback() {
            @Override
            public void onStringEvent(Control ctrl, int code, String text) {
                try {
                    handleStringEvent(ctrl, code, text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Log.event249Callback = new Log.Event249Callback() {
            @Override
            public void onEvent(ClientControl ctrl) {
                try {
                    handleEvent249(ctrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Log.menuActionCallback = new Log.MenuActionCallback() {
            @Override
            public void onMenuAction(MenuEntity itemOrTask, ClientControl ctrl) {
                handleMenuAction(itemOrTask, ctrl);
            }
        };

        Log.event560Callback = new Log.Event560Callback() {
            @Override
            public void onEvent(Control ctrl, int special) {
                handleEvent560(ctrl, special);
            }
        };

        Log.event2020Callback = new Log.Event2020Callback() {
            @Override
            public void onEvent(Control ctrl, int special) {
                handleEvent2020(ctrl, special);
            }
        };

        Log.event2021Callback = new Log.Event2021Callback() {
            @Override
            public void onEvent(Control ctrl, int special) {
                handleEvent2021(ctrl, special);
            }
        };
    }

    /**
     * Events 560, 2020 and 2021 differ only in the code passed to addControlEvent; ctrl must be a
     * ControlBase.
     */
    private void handleEvent560(Control ctrl, int special) {
        ControlBase ctrlBase = (ControlBase) ctrl;
        try {
            ClientManager.getActionManager().addControlEvent(ctrlBase, 560, special);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleEvent2020(Control ctrl, int special) {
        ControlBase ctrlBase = (ControlBase) ctrl;
        try {
            ClientManager.getActionManager().addControlEvent(ctrlBase, 2020, special);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleEvent2021(Control ctrl, int special) {
        ControlBase ctrlBase = (ControlBase) ctrl;
        try {
            ClientManager.getActionManager().addControlEvent(ctrlBase, 2021, special);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the control's form has row controls, every key except 27 is consumed with true and
     * nothing is queued. List and combo boxes, tab controls with modifierFlag, and table controls
     * with a selected index other than "-1" pass through isActionBlocked; the rest is queued as
     * keyboard event 2003.
     */
    protected boolean handleAction(ClientControl ctrl, Control source, GuiEnums.KeyModifier modifier,
                                   int key, int special, int special2, String text, ActionParams actionParams,
                                   boolean keyFlag, String selectedIndex, boolean modifierFlag) {
        ControlBase ctrlBase = (ControlBase) source;
        GuiForm form = (GuiForm) ctrl;

        if (ctrlBase != null && ctrlBase.getForm() != null) {
            if (ctrlBase.getForm().getRowControls() && key != 27) {
                return true;
            }
        }

        if (ctrlBase != null) {
            // For a table control selectedIndex must be non-null, since equals is called on it.
            if ((ctrlBase.isListBox()
                    || ctrlBase.isComboBox()
                    || (ctrlBase.isTabControl() && modifierFlag)
                    || (ctrlBase.isTableControl() && !selectedIndex.equals("-1")))) {
                if (isActionBlocked(form, ctrlBase, modifier, key, selectedIndex)) {
                    return false;
                }
            }
        }

        ClientManager.getActionManager().addKeyboardEvent(form, ctrlBase, modifier, key, special, special2, text,
                actionParams, keyFlag, selectedIndex, 2003);
        return false;
    }

    protected void handleEvent544(Control ctrl) {
        ControlBase ctrlBase = (ControlBase) ctrl;
        ClientManager.getActionManager().addControlEvent(ctrlBase, 544, 0);
    }

    /**
     * MDI frames and forms without row controls never close here: task event 28 or 13 is queued
     * and false returned. A form with row controls may close only while its table is visible.
     */
    private boolean canCloseForm(ClientControl ctrl) {
        GuiForm form = (GuiForm) ctrl;
        boolean returnValue = false;

        try {
            if (form.isMdiFrame()) {
                ClientManager.getActionManager().addTaskEvent(form.getFormContext(), 28);
            } else if (!form.getRowControls()) {
                ClientManager.getActionManager().addTaskEvent(form.getFormContext(), 13);
            } else if (form.isTableVisible()) {
                returnValue = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    private void handleEvent249(ClientControl ctrl) {
        GuiForm form = (GuiForm) ctrl;
        ClientManager.getActionManager().addTaskEvent(form.getFormContext(), 249);
    }

    /**
     * With no source control, task event 245 is queued for the form, which must then be non-null.
     * A control with a field editor opens it and stops. Otherwise event 242 is queued when editing
     * is allowed, and 302 with the data when the value changed on anything but a button or check
     * box; one call can queue both.
     */
    private void handleDataEvent(ClientControl ctrl, Control source, Object[] data, boolean valueChanged,
                                 int special) {
        ControlBase controlBase = (ControlBase) source;
        if (controlBase == null) {
            GeneralUtils.assertTrue(ctrl != null);
            ClientManager.getActionManager().addTaskEvent(((GuiForm) ctrl).getFormContext(), 245);
            return;
        }
        if (controlBase.hasFieldEditor()) {
            controlBase.openFieldEditor();
            return;
        }
        if (controlBase.isEditAllowed(valueChanged)) {
            ClientManager.getActionManager().addControlEvent(controlBase, 242, special);
        }
        if (valueChanged && controlBase.getType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
                && controlBase.getType() != GuiEnums.ControlType.CTRL_TYPE_CHECKBOX) {
            ClientManager.getActionManager().addControlEventWithArgs(controlBase, 302, special, data);
        }
    }

    private void handleStringEvent(Control ctrl, int code, String text) {
        ControlBase controlBase = (ControlBase) ctrl;
        ClientManager.getActionManager().addControlTextEvent(controlBase, code, text);
    }

    private void handleMenuAction(MenuEntity itemOrTask, ClientControl ctrl) {
        MgMenu menu = (MgMenu) itemOrTask;
        GuiForm form = (GuiForm) ctrl;
        // A null menu is ignored; a failure while updating key states is printed.
        if (menu != null) {
            try {
                menu.updateKeyStates(form);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private MenuEntity resolveTarget(Object obj) {
        // Controls and forms answer with their context menu; any other object, null included,
        // gives null.
        return obj instanceof ControlBase
                ? ((ControlBase) obj).getContextMenu(true)
                : obj instanceof GuiForm
                    ? ((GuiForm) obj).getContextMenu(true)
                    : null;
    }

    /**
     * obj must be a GuiForm; the callback's catch turns a failed cast into a null answer, and
     * getNextItem below does the same.
     */
    private MenuEntity getCurrentItem(Object obj) {
        return ((GuiForm) obj).getCurrentItem();
    }

    private MenuEntity getNextItem(Object obj) {
        return ((GuiForm) obj).getNextItem();
    }

    private void handleFormEvent(Menu2 item, ClientControl ctrl, boolean flag) {
        ClientManager.getMenuBuilder().dispatchEvent(item, ctrl, flag);
    }

    private boolean isActionBlocked(GuiForm form, ControlBase controlBase,
                                    GuiEnums.KeyModifier modifier, int key, String selectedIndex) {
        return false;
    }
}
