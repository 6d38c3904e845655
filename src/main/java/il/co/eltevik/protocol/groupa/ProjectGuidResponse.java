/*
 * Protocol response whose payload is a single string, the result type of LupaApi.fetchProjectGuid.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class ProjectGuidResponse extends ProtocolResponse<String> {}
