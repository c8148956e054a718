// Replacement of the unavailable utility library: dialog in which the user enters a proxy.
package org.jalvirix.utils.swing.dialog;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public class ProxyDialog extends AbstractDialog<HTTPProxy> {

    private static final HTTPProxy.TYPE[] TYPES = { HTTPProxy.TYPE.NONE, HTTPProxy.TYPE.HTTP, HTTPProxy.TYPE.HTTPS, HTTPProxy.TYPE.SOCKS4, HTTPProxy.TYPE.SOCKS4A, HTTPProxy.TYPE.SOCKS5 };
    private final HTTPProxy               preset;
    private boolean                       authRequired = false;
    private JComboBox<HTTPProxy.TYPE>     type;
    private JTextField                    host;
    private JTextField                    port;
    private JTextField                    user;
    private JPasswordField                pass;

    /**
     * @param preset
     *            the proxy to edit, may be null
     */
    public ProxyDialog(HTTPProxy preset, String message) {
        super(0, "Proxy", message, null, null, UIManager.getString("OptionPane.cancelButtonText"));
        this.preset = preset;
    }

    /**
     * The credentials are what is missing: the user field gets the focus.
     */
    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    @Override
    protected JComponent layoutDialogContent() {
        final JPanel panel = new JPanel(new MigLayout("ins 0,wrap 2", "[][grow,fill]"));
        type = new JComboBox<HTTPProxy.TYPE>(TYPES);
        host = new JTextField(20);
        port = new JTextField(6);
        user = new JTextField(20);
        pass = new JPasswordField(20);
        if (preset != null) {
            type.setSelectedItem(preset.getType() == HTTPProxy.TYPE.DIRECT ? HTTPProxy.TYPE.NONE : preset.getType());
            host.setText(preset.getHost() == null ? "" : preset.getHost());
            port.setText(preset.getPort() > 0 ? String.valueOf(preset.getPort()) : "");
            user.setText(preset.getUser() == null ? "" : preset.getUser());
            pass.setText(preset.getPass() == null ? "" : preset.getPass());
        } else {
            type.setSelectedItem(HTTPProxy.TYPE.HTTP);
        }
        panel.add(new JLabel("Type"));
        panel.add(type);
        panel.add(new JLabel("Host"));
        panel.add(host);
        panel.add(new JLabel("Port"));
        panel.add(port);
        panel.add(new JLabel("Username"));
        panel.add(user);
        panel.add(new JLabel("Password"));
        panel.add(pass);
        final JComponent focus = authRequired ? user : host;
        focus.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                focus.requestFocusInWindow();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
        return panel;
    }

    /**
     * @return the entered proxy; null if the dialog was not confirmed or the entry is incomplete
     */
    public HTTPProxy getProxy() {
        return createReturnValue();
    }

    @Override
    protected HTTPProxy createReturnValue() {
        if (!isConfirmed() || type == null) {
            return null;
        }
        final HTTPProxy.TYPE t = (HTTPProxy.TYPE) type.getSelectedItem();
        if (t == HTTPProxy.TYPE.NONE) {
            return new HTTPProxy(HTTPProxy.TYPE.NONE);
        }
        final String h = host.getText().trim();
        final int p;
        try {
            p = Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (h.isEmpty() || p <= 0 || p > 65535) {
            return null;
        }
        final HTTPProxy ret = new HTTPProxy(t, h, p);
        if (!user.getText().trim().isEmpty()) {
            ret.setUser(user.getText().trim());
            ret.setPass(new String(pass.getPassword()));
        }
        if (preset != null) {
            ret.setPreferNativeImplementation(preset.isPreferNativeImplementation());
            ret.setConnectMethodPrefered(preset.isConnectMethodPrefered());
        }
        return ret;
    }
}
