// Small replacement for a Linux machine reached over SSH/SFTP (patch warehouse, app store, static
// resources): Apache MINA SSHD on 127.0.0.1 and a free port, one user with a password, commands run
// by a real /bin/sh so that mkdir, mv, unzip, md5sum... really run; SFTP on the same file system.
// The user may also sign in with a key authorized by authorize().
package mc.server;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.KeyUtils;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshMachine implements AutoCloseable {

    private final SshServer server;
    private final List<PublicKey> keys = new CopyOnWriteArrayList<>();

    private SshMachine(SshServer server) {
        this.server = server;
    }

    /** Lets the user sign in with the private key of this public key. */
    public void authorize(PublicKey key) {
        keys.add(key);
    }

    public static SshMachine start(String user, String password) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        SshMachine machine = new SshMachine(server);
        server.setPublickeyAuthenticator((u, k, session) -> user.equals(u)
                && machine.keys.stream().anyMatch(key -> KeyUtils.compareKeys(key, k)));
        server.start();
        return machine;
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
