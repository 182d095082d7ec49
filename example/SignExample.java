import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import com.obrenor.server.tools.CPM;
import com.obrenor.server.tools.MessageSign;
import com.obrenor.server.tools.SVM;

/** Signs a text with a PKCS#12 key, verifies it, and prints the result and the signer's CN. */
public class SignExample {
    public static void main(String[] args) throws Exception {
        byte[] p12 = Files.readAllBytes(Paths.get(args[0]));
        byte[] text = args[2].getBytes("UTF-8");

        MessageSign signer = new MessageSign();
        signer.InitP12(p12, args[1]);
        String p7 = signer.SignMsg(text);

        System.out.println(SVM.verifySignature(p7, text));
        X509Certificate cert = SVM.getSignerCertificate(p7);
        System.out.println(CPM.getSubjectNames(cert).getItem("CN").getValue());
    }
}
