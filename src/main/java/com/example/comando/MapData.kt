package com.example.comando

/**
 * Silueta de Colombia en coordenadas normalizadas 0..1 (eje y hacia abajo,
 * norte arriba) y posición de 11 puntos referenciales del mapa.
 */
object MapData {

    // --- silueta de Colombia, normalizada al cuadro del mapa ---
    val colombia: FloatArray = floatArrayOf(
        .598f,.034f, .560f,.045f, .516f,.095f, .475f,.194f, .510f,.199f,
        .534f,.248f, .529f,.294f, .557f,.323f, .670f,.328f, .712f,.378f,
        .806f,.368f, .829f,.375f, .808f,.429f, .806f,.475f, .839f,.541f,
        .806f,.578f, .820f,.578f, .845f,.602f, .864f,.664f, .853f,.675f,
        .850f,.643f, .833f,.619f, .801f,.641f, .786f,.626f, .787f,.642f,
        .687f,.643f, .686f,.682f, .719f,.683f, .728f,.706f, .674f,.711f,
        .673f,.754f, .699f,.776f, .713f,.817f, .679f,1.00f, .657f,.975f,
        .633f,.973f, .672f,.905f, .619f,.878f, .594f,.886f, .572f,.875f,
        .544f,.890f, .501f,.889f, .457f,.821f, .422f,.804f, .389f,.758f,
        .331f,.740f, .301f,.719f, .287f,.732f, .233f,.722f, .215f,.695f,
        .178f,.683f, .136f,.648f, .149f,.635f, .162f,.639f, .162f,.604f,
        .208f,.583f, .253f,.511f, .241f,.512f, .240f,.502f, .236f,.509f,
        .226f,.493f, .240f,.462f, .225f,.413f, .242f,.399f, .229f,.375f,
        .235f,.351f, .203f,.312f, .211f,.283f, .225f,.291f, .245f,.267f,
        .228f,.235f, .234f,.227f, .270f,.269f, .262f,.231f, .316f,.183f,
        .339f,.178f, .345f,.133f, .335f,.137f, .387f,.079f, .417f,.085f,
        .406f,.094f, .413f,.099f, .429f,.066f, .478f,.067f, .574f,.000f,
        .602f,.005f, .609f,.022f, .598f,.034f,
    )

    // --- puntos referenciales del mapa (x, y normalizados) ---
    val places: FloatArray = floatArrayOf(
        .278f,.404f, .455f,.094f, .419f,.471f, .494f,.337f, .358f,.452f,
        .368f,.372f, .367f,.552f, .354f,.476f, .447f,.610f, .188f,.568f,
        .439f,.082f,
    )
}
