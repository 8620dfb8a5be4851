/*
 * Maps a five-character string key to a municipality display name with an exact-match switch, and
 * returns null for any key that is not listed. The keys run from "13001" to "13084" in sequence,
 * with no gaps and no duplicates. No normalisation is applied to the input, so callers must pass
 * the key in exactly the listed form and must handle a null result.
 */
package mx.norrilio.radar.offline;

/** Catálogo municipal de Hidalgo (84 municipios). */
final class MunicipalityNames {
  /**
   * Matching is exact: "13048" resolves, but "48", "013048" or a key with surrounding spaces
   * returns null. A null key throws NullPointerException, because a switch on a String with no
   * case null dereferences the selector.
   */
  static String get(String key) {
    return switch (key) {
      // Every key is the fixed prefix "13" followed by a zero-padded three-digit number, and the
      // padding is part of the match.
      case "13001" -> "Acatlán";
      case "13002" -> "Acaxochitlán";
      case "13003" -> "Actopan";
      case "13004" -> "Agua Blanca de Iturbide";
      case "13005" -> "Ajacuba";
      case "13006" -> "Alfajayucan";
      case "13007" -> "Almoloya";
      case "13008" -> "Apan";
      case "13009" -> "El Arenal";
      case "13010" -> "Atitalaquia";
      case "13011" -> "Atlapexco";
      case "13012" -> "Atotonilco el Grande";
      case "13013" -> "Atotonilco de Tula";
      case "13014" -> "Calnali";
      case "13015" -> "Cardonal";
      case "13016" -> "Cuautepec de Hinojosa";
      case "13017" -> "Chapantongo";
      case "13018" -> "Chapulhuacán";
      case "13019" -> "Chilcuautla";
      case "13020" -> "Eloxochitlán";
      case "13021" -> "Emiliano Zapata";
      case "13022" -> "Epazoyucan";
      case "13023" -> "Francisco I. Madero";
      case "13024" -> "Huasca de Ocampo";
      case "13025" -> "Huautla";
      case "13026" -> "Huazalingo";
      case "13027" -> "Huehuetla";
      case "13028" -> "Huejutla de Reyes";
      case "13029" -> "Huichapan";
      case "13030" -> "Ixmiquilpan";
      case "13031" -> "Jacala de Ledezma";
      case "13032" -> "Jaltocán";
      case "13033" -> "Juárez Hidalgo";
      case "13034" -> "Lolotla";
      case "13035" -> "Metepec";
      case "13036" -> "San Agustín Metzquititlán";
      case "13037" -> "Metztitlán";
      case "13038" -> "Mineral del Chico";
      case "13039" -> "Mineral del Monte";
      case "13040" -> "La Misión";
      case "13041" -> "Mixquiahuala de Juárez";
      case "13042" -> "Molango de Escamilla";
      case "13043" -> "Nicolás Flores";
      case "13044" -> "Nopala de Villagrán";
      case "13045" -> "Omitlán de Juárez";
      case "13046" -> "San Felipe Orizatlán";
      case "13047" -> "Pacula";
      case "13048" -> "Pachuca de Soto";
      case "13049" -> "Pisaflores";
      case "13050" -> "Progreso de Obregón";
      case "13051" -> "Mineral de la Reforma";
      case "13052" -> "San Agustín Tlaxiaca";
      case "13053" -> "San Bartolo Tutotepec";
      case "13054" -> "San Salvador";
      case "13055" -> "Santiago de Anaya";
      case "13056" -> "Santiago Tulantepec de Lugo Guerrero";
      case "13057" -> "Singuilucan";
      case "13058" -> "Tasquillo";
      case "13059" -> "Tecozautla";
      case "13060" -> "Tenango de Doria";
      case "13061" -> "Tepeapulco";
      case "13062" -> "Tepehuacán de Guerrero";
      case "13063" -> "Tepeji del Río de Ocampo";
      case "13064" -> "Tepetitlán";
      case "13065" -> "Tetepango";
      case "13066" -> "Villa de Tezontepec";
      case "13067" -> "Tezontepec de Aldama";
      case "13068" -> "Tianguistengo";
      case "13069" -> "Tizayuca";
      case "13070" -> "Tlahuelilpan";
      case "13071" -> "Tlahuiltepa";
      case "13072" -> "Tlanalapa";
      case "13073" -> "Tlanchinol";
      case "13074" -> "Tlaxcoapan";
      case "13075" -> "Tolcayuca";
      case "13076" -> "Tula de Allende";
      case "13077" -> "Tulancingo de Bravo";
      case "13078" -> "Xochiatipan";
      case "13079" -> "Xochicoatlán";
      case "13080" -> "Yahualica";
      case "13081" -> "Zacualtipán de Ángeles";
      case "13082" -> "Zapotlán de Juárez";
      case "13083" -> "Zempoala";
      // Highest listed key; anything beyond it, such as "13085", falls through to default.
      case "13084" -> "Zimapán";
      // An unknown key yields null rather than a placeholder name or an exception, so callers must
      // check before displaying.
      default -> null;
    };
  }
}
