package il.co.eltevik.protocol.groupa;

import java.util.Map;

import validation.f_2;
import validation.u_2;

import ln.i_2;

/**
 * Path is relative, unlike the GroupaApi paths, which start with a slash.
 */
public interface LicenseApi
{
    @f_2("api/entry.aspx?method=getlicene")
    i_2<LicenseResponse2> getLicense(@u_2 Map<String, String> groupaExtras);
}
