// Seed data for the stand-in backend, loaded by start.sh (safe to run again): a city near Mexico
// City with its CityFeatures, fares, drivers and cars of each category, promo codes, the
// ParseConfig keys, the current app version, the support menu and the marketing product.
const Parse = require('parse/node');

Parse.initialize('gallevan', undefined, 'gallevan-master');
Parse.serverURL = 'http://127.0.0.1:1337/parse';
const M = { useMasterKey: true };
const HOST = 'http://127.0.0.1:1337';
const CITY = 'CDMX';
const CENTER = [19.4326, -99.1332];
// Opaque 1x1 PNGs of one colour each: the marketing category's three icon states (light orange
// unselected, dark orange selected, purple on confirmation) and the driver photos (brown).
const PNG = {
  mktIconUnselected: 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4v90XAAS8AgQ/mN3eAAAAAElFTkSuQmCC',
  mktIconSelected: 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mN4FsgAAANYATjwhM/9AAAAAElFTkSuQmCC',
  mktIconConfirmation: 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mPoU1kFAAKgAV18rX2rAAAAAElFTkSuQmCC',
  foto: 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOoDPUAAAJhARf4m+OWAAAAAElFTkSuQmCC',
};

async function upsert(cls, match, attrs, files = []) {
  const query = new Parse.Query(cls);
  for (const [k, v] of Object.entries(match)) query.equalTo(k, v);
  const obj = (await query.first(M)) || new Parse.Object(cls);
  obj.set({ ...match, ...attrs });
  for (const key of files) {
    if (!obj.get(key)) obj.set(key, await new Parse.File(`${key}.png`, { base64: PNG[key] }, 'image/png').save(M));
  }
  return obj.save(null, M);
}

const at = (dLat, dLon) => new Parse.GeoPoint(CENTER[0] + dLat, CENTER[1] + dLon);

async function main() {
  await upsert('CityFeatures', { city: CITY }, {
    center: at(0, 0), mainCategory: 'car', car: true, eco: true, marketing: true, radioServicio: 50, maxUserDistance: 5,
    faresUrl: `${HOST}/tarifas?city=${CITY}`, landingUrl: `${HOST}/conduce?city=${CITY}`,
  }, ['mktIconUnselected', 'mktIconSelected', 'mktIconConfirmation']);

  for (const [category, banderazo, porKm, minima] of [['eco', 25, 6, 35], ['car', 35, 8, 45], ['mkt', 20, 5, 30]]) {
    await upsert('Tarifas', { city: CITY, category }, { banderazo, porKm, minima, dinamica: 1 });
  }

  const fleet = [
    ['eco', 'Ana López', '5512340001', 'ECO-001', 'Nissan', 'March', 'Blanco', 0.004, 0.003],
    ['eco', 'Luis Pérez', '5512340002', 'ECO-002', 'Chevrolet', 'Spark', 'Rojo', -0.006, 0.005],
    ['car', 'Marta Ruiz', '5512340003', 'CAR-001', 'Nissan', 'Versa', 'Gris', 0.005, -0.004],
    ['car', 'Jorge Díaz', '5512340004', 'CAR-002', 'Toyota', 'Yaris', 'Negro', -0.008, -0.007],
    ['mkt', 'Rosa Vega', '5512340005', 'MKT-001', 'Italika', 'DS150', 'Rojo', 0.009, 0.002],
  ];
  for (const [category, name, phone, plates, brand, model, color, dLat, dLon] of fleet) {
    const driver = await upsert('Choferes', { Nombre: name }, { telefono: phone }, ['foto']);
    await upsert(category === 'eco' ? 'EcoCars' : 'Taxi', { placas: plates }, {
      category, chofer: name, telefono: phone, marca: brand, modelo: model, color, carMake: `${brand} ${model} ${color}`,
      driver, driverPhoto: driver.get('foto').url(), location: at(dLat, dLon), course: '90', disponible: true,
    });
  }

  const years = (n) => new Date(Date.now() + n * 365 * 864e5);
  await upsert('PromoCodes', { codigo: 'BIENVENIDA' }, { monto: 50, expira: years(10) });
  await upsert('PromoCodes', { codigo: 'VENCIDO' }, { monto: 30, expira: new Date('2020-01-01T00:00:00Z') });
  await upsert('PromoCodes', { codigo: 'PRUEBA100' }, { monto: 100, expira: years(10) });

  await upsert('AppVersion', { deviceType: 'android' }, { version: '1.0' });
  await upsert('Productos', { activo: true }, { price: 149, description: 'Pizza grande de pepperoni' });
  await upsert('SoporteMenu', { clave: 'usuario' }, {
    menu: {
      'Problema con un viaje o tarifa': { text: 'Elige el viaje y cuéntanos qué pasó.', chat: true },
      'Mi cuenta': {
        'Cambiar mi teléfono': { text: 'Ve a tu perfil y toca tu número de teléfono.' },
        'Olvidé mi contraseña': { text: 'En la pantalla de acceso toca "Olvidé mi contraseña".' },
      },
      'Pagos y tarjetas': { text: 'Agrega o elimina tarjetas en la sección Pagos.', chat: true },
    },
  });

  await Parse.Config.save({
    superDispatcher: true,
    userPanicButton: { [CITY]: true },
    shareTripUser: { activeCities: [CITY], url: `${HOST}/viaje/` },
  });
  console.log('seed: done');
}

main().catch((e) => { console.error(`seed: ${e.message}`); process.exit(1); });
