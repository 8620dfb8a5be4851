/*
 * Names the regional profile that a trip records for its origin municipality.
 */
package mx.norrilio.radar.offline;

final class RegionalProfile {
    private RegionalProfile() {}

    /** The municipality's name, or one title for "unknown" and any unlisted code. */
    static String title(String municipality) {
        String name = MunicipalityNames.get(municipality);
        return name == null ? "Municipio no identificado" : name;
    }
}
