package calendar;

import app.net.response.ProtocolResponse;

import model.ExtraConfig;

/**
 * Answer to the calendar settings (rest/api.aspx?method=settings): the formats screen's title and
 * the calendar formats offered.
 */
public class SettingsResponse extends ProtocolResponse<ExtraConfig.Options> {
}
